/*
 * Adds nothing to RedirectFormPage and builds its pages the same way.
 */
package seltato;

class NoticePage extends RedirectFormPage {
}
