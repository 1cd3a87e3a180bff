/*
 * A serializable record of one recharge, with its amount, previous total, new total, time and date
 * all kept as strings, built from JSON. parseRecharges walks a JSON array and hands each object to
 * parseRecharge, which fills a fresh Recharge field by field. RechargesAdapter shows the resulting
 * list.
 */
package ma.itaxi.driver.android.beans;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recharge implements Serializable {

    /**
     * Values are kept exactly as received; RechargesAdapter appends "DH" when it displays them.
     */
    private String amount;
    private String previousTotal;
    private String newTotal;
    private String time;
    private String date;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPreviousTotal() {
        return previousTotal;
    }

    public void setPreviousTotal(String previousTotal) {
        this.previousTotal = previousTotal;
    }

    public String getNewTotal() {
        return newTotal;
    }

    public void setNewTotal(String newTotal) {
        this.newTotal = newTotal;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * A null object gives null.
     */
    public static Recharge parseRecharge(JSONObject object) {
        if (object != null) {
            // A missing field leaves the recharge partially filled; it is still returned
            Recharge recharge = null;
            try {
                recharge = new Recharge();
                // getString throws on the first missing key, so the keys are read in this order:
                // for example, with "date" absent, amount and newTotal are set while previousTotal
                // and time stay null.
                recharge.setAmount(object.getString("amount"));
                recharge.setNewTotal(object.getString("newTotal"));
                recharge.setDate(object.getString("date"));
                recharge.setPreviousTotal(object.getString("previousTotal"));
                recharge.setTime(object.getString("time"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return recharge;
        }
        return null;
    }

    /**
     * A null array gives null, and an empty array gives an empty list.
     */
    public static ArrayList<Recharge> parseRecharges(JSONArray array) {
        if (array != null) {
            ArrayList<Recharge> recharges = new ArrayList<Recharge>();
            for (int i = 0; i < array.length(); i++) {
                try {
                    // An element that is not a JSON object is skipped, so the list can be shorter
                    // than the array: three elements with a plain string in the middle yield two
                    // recharges.
                    recharges.add(Recharge.parseRecharge(array.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return recharges;
        }
        return null;
    }
}
