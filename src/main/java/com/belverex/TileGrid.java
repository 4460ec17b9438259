/*
 * A sprite split into rows and columns of optional cell sprites, each placed at a cell centre
 * within the grid's bounds. Scene draws the cells by collecting them through getCells. A hit on
 * the grid is reported to the CellListener as a row and column.
 */
package com.belverex;

import java.util.ArrayList;
import java.util.List;

public class TileGrid extends Sprite {
    Sprite[][] cells;
    int rows;
    int cols;
    private CellListener listener;

    public TileGrid(Texture texture, int width, int height, int rows, int cols, String name) {
        super(texture, width, height, name);
        initCells(rows, cols);
    }

    private void initCells(int rows, int cols) {
        this.cols = cols;
        this.rows = rows;
        this.cells = new Sprite[rows][cols];
    }

    public Sprite getCell(int row, int col) {
        return this.cells[row][col];
    }

    /**
     * Row-major order, skipping empty cells.
     */
    List <Sprite> getCells() {
        List <Sprite> sprites = new ArrayList<Sprite>();
        for (int y=0; y<this.rows; y++) {
            for (int x=0; x<this.cols; x++) {
                Sprite sprite = this.cells[y][x];
                if (sprite == null) continue;
                sprites.add(sprite);
            }
        }
        return sprites;
    }

    public void setListener(CellListener listener) {
        this.listener = listener;
    }

    public void setCell(Sprite sprite, int row, int col) {
        // Cell centre from the grid's current bounds: left 0, width 300 and 3 columns put column 1
        // at 150. The grid must be positioned first, and cells do not follow a later move.
        int x = (int) (bounds.left + bounds.width() * (col + 0.5) / cols);
        int y = (int) (bounds.top + bounds.height() * (row + 0.5) / rows);
        sprite.setPosition(x, y);
        this.cells[row][col] = sprite;
    }

    public void addCell(Texture texture, int row, int col) {
        // The cell size uses integer division, and the new cell has no name.
        Sprite sprite = new Sprite(texture, bounds.width()/this.cols,
                bounds.height()/this.rows, null);
        this.setCell(sprite, row, col);
    }

    @Override
    boolean hitTest(int x, int y) {
        // Example: left 0, width 300, 3 columns and x 250 give column 2; x 300 gives 3 and is
        // rejected below.
        int colClicked = (x - bounds.left) * this.cols / bounds.width();
        int rowClicked = (y - bounds.top) * this.rows / bounds.height();
        // The offsets are checked rather than the rounded cells: a point less than a cell left of
        // or above the grid would round to column or row 0.
        if (x < bounds.left || y < bounds.top ||
                colClicked >= this.cols || rowClicked >= this.rows)
            return false;
        // Unlike Sprite.hitTest this ignores visibility and the click listener, and it reports the
        // cell even when the cell is empty.
        if (this.listener != null)
            this.listener.onCellClicked(this, this.cells, rowClicked, colClicked);
        return true;
    }

    public void clearCell(int row, int col) {
        this.cells[row][col] = null;
    }

    public interface CellListener {
        void onCellClicked(TileGrid tileGrid, Sprite[][] cells, int row, int col);
    }
}
