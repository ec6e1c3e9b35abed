/*
 * Reads an exhibitor together with its products and documents, each list parsed from its own JSON
 * array.
 */
package io.aida.plato.models

import org.json.JSONArray
import org.json.JSONObject

/** An exhibitor: its stand, contacts, products and documents (brochures). */
class Exhibitor(json: JSONObject) : BaseModel(json) {
    val name get() = string("name")
    val logoUrl get() = string("logo_url")
    val hall get() = string("hall")
    val stall get() = string("stall")
    val categories get() = string("categories")
    val contactPerson get() = string("contact_person")
    val address get() = string("address")
    val email get() = string("email")
    val phone get() = string("phone")
    val about get() = string("about")
    val web get() = string("web")
    /**
     * Both lists are parsed again on every read and are empty when their key is missing, so
     * repeated reads give separate lists.
     */
    val products get() = ProductList(array("products"))
    val documents get() = Documents(array("documents"))
}

class ProductList(json: JSONArray) : ModelList<Product>(json, ::Product)

class Documents(json: JSONArray) : ModelList<Document>(json, ::Document)

class Product(json: JSONObject) : BaseModel(json) {
    val name get() = string("name")
    val imageUrl get() = string("image_url")
}

/**
 * Only the name is read; no image is read for a document.
 */
class Document(json: JSONObject) : BaseModel(json) {
    val name get() = string("name")
}
