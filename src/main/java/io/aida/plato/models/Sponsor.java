/*
 * Reads a sponsor from its JSON; each getter reads one field from the object BaseModel keeps, and
 * the cover is wrapped as a Cover so its image urls can be read.
 */
package io.aida.plato.models;

import org.json.JSONObject;

/** A sponsor: name, cover images, logo, about, contacts and its people (read as x or getX()). */
public class Sponsor extends BaseModel {
    public Sponsor(JSONObject json) {
        super(json);
    }

    public String getName() {
        return string("name");
    }

    /**
     * A missing cover object becomes an empty one, so callers always get a Cover and never null.
     */
    public Cover getCover() {
        JSONObject cover = obj("cover");
        return new Cover(cover != null ? cover : new JSONObject());
    }

    public String getLogoUrl() {
        return string("logo_url");
    }

    public String getAbout() {
        return string("about");
    }

    public String getEmail() {
        return string("email");
    }

    public String getPhone() {
        return string("phone");
    }

    public String getWeb() {
        return string("web");
    }

    public CommentSettings getUsers() {
        return new CommentSettings(array("users"));
    }
}
