/*
 * Declares an empty public class with no fields or methods.
 */
package movies;

public class MovieListItem {
}
