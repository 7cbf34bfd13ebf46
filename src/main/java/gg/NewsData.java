package gg;

/**
 * What the news screen was opened with, passed from its presenter to the list view. The screens
 * pass it on without reading anything from it.
 */
public class NewsData {
}
