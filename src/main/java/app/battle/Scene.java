package app.battle;

import app.data.Camera;

/** Camera of the menu backdrop: column and row are the world and stage it shows (1..5). */
public class Scene
{
    public static Camera camera = new Camera();

    static
    {
        camera.column = 1;
        camera.row = 1;
    }
}
