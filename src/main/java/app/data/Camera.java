package app.data;

/**
 * The world (column) and stage (row) that a menu backdrop shows.
 */
public class Camera {
    public int column;
    public int row;
}
