/*
 * Serializable holder of an id, a link and a body, which the constructor sets once and getters
 * expose; it has no setters.
 */
package ma.itaxi.driver.android.beans;

import java.io.Serializable;

public class Request implements Serializable {
    private int id;
    private String link;
    private String body;

    public int getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getBody() {
        return body;
    }

    public Request(int id,String link, String body) {
        this.id = id;
        this.link = link;
        this.body = body;
    }
}
