/*
 * Read-only indexed view of expression items, read from zero up to itemCount.
 */
package za.co.raldevex.android.forms.data.expressions;

interface ValueList {
    Expression getItem(int index);

    int itemCount();
}
