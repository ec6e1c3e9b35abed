/*
 * Screen setup hooks that OrganisationActivity calls: bindViews and initData after creation, and
 * refresh on each resume.
 */
package io.aida.plato.base;

public interface ScreenHooks {
    void initData();
    void bindViews();
    void refresh();
}
