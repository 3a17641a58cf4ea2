/*
 * Holds one fare's title, description, link and price, all as strings exactly as given to the
 * constructor; there are no setters, so the values never change after construction.
 */
package es.calnono.tus.Model;

/**
 * Una tarifa del autobús tal como la da el servidor.
 */
public class Fare {

    private String mTitle;
    private String mDescription;
    private String mLink;
    private String mPrice;

    public Fare(String title, String description, String link, String price) {
        mTitle = title;
        mDescription = description;
        mLink = link;
        mPrice = price;
    }

    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public String getLink() { return mLink; }
    public String getPrice() { return mPrice; }
}
