/*
 * Read-only getters for column, row, row-height and margin sizes, plus compactness.
 */
package app.config;

public interface PdfLayoutParams {
    int getColumns();

    int getRows();

    int getRowHeight();

    int getMarginSize();

    boolean isCompact();
}
