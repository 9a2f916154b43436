/*
 * A plain, mutable book record holding an id, a title and a cover image URL.
 */
package app.main.models;

public class BookItem {
    public String id;
    public String title;
    public String cover;
}
