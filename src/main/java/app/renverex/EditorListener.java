/*
 * Receives the edited Waypoint on save, or a bare notice on cancel.
 */
package app.renverex;

interface EditorListener
{
    void onSave(final Waypoint place);
    void onCancel();
}
