package app.data;

/**
 * The party of the stage being loaded: members is the id of the hero that sorties.
 */
public class Party {
    public int members;
}
