/*
 * Callbacks for a notice's accept or cancel click, keyed by request code.
 */
package app.renverex;

interface ConfirmListener {
    void onAccept(int requestCode);

    void onCancel(int requestCode);
}
