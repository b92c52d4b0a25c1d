/*
 * Callback through which the search dialog hands back a name and keyword.
 */
package com.cydedor.kokuban;

interface SearchDialogCallback {
    void onDialogOK(String name, String keyword);
}
