/*
 * Callback through which a dialog hands back the entered name and comment.
 */
package com.cydedor.kokuban;

interface DialogCallback {
    void onDialogOK(String name, String comment);
}
