/*
 * Replacement for the app's backend (test stand-in, not the real service): the search endpoint.
 * Filters, sorts and pages the stock in data/stock.json for the parameters SearchResultsActivity sends,
 * answers retrieveObjects, spider (the device's search profile) and getCheaperCar, and writes the
 * <objects><object>… XML that ObjectContainer's DataHandler reads.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Search {

    private static final String[] LIST_KEYS = {"merk", "model", "brandstof", "carrosserie", "kleur", "transmissie", "categorie", "vestiging"};

    private final StubServer s;

    Search(StubServer s) {
        this.s = s;
    }

    String answer(StubServer.Req req) throws JSONException {
        Map<String, String> p = req.query;
        String dealer = p.containsKey("dealer") ? p.get("dealer") : req.json.optString("dealer", null);
        // No dealer (or the no-dealer profile) searches every dealer's stock.
        boolean everyDealer = StubServer.blank(dealer) || dealer.equalsIgnoreCase("autoapp");
        String dealerId = everyDealer ? "autoapp" : s.dealerId(dealer);

        List<JSONObject> scope = new ArrayList<>();
        if (dealerId != null)
            for (JSONObject car : s.stock) if (everyDealer || car.optString("dealer").equals(dealerId)) scope.add(car);

        String function = p.getOrDefault("function", "");
        if (function.equals("getCheaperCar")) return cheaperCar(p, scope, req.base);

        List<JSONObject> found = new ArrayList<>();
        if (function.equals("retrieveObjects")) {
            for (String id : p.getOrDefault("objects", "").split(",")) {
                JSONObject car = s.car(id.trim());
                if (car != null && !found.contains(car)) found.add(car);
            }
        } else {
            Map<String, String> criteria = p;
            if ("1".equals(p.get("spider"))) {
                String device = p.containsKey("device_id") ? p.get("device_id") : req.json.optString("deviceID", null);
                JSONObject profile = s.storedProfile(device, dealer);
                criteria = profile == null ? null : fromFilter(profile);
            }
            if (criteria != null) {
                int recentDays = (int) num(s.dealers.optJSONObject(dealerId == null ? "autoapp" : dealerId).optString("recentlyAddedDays"), 7);
                for (JSONObject car : scope) if (matches(car, criteria, recentDays)) found.add(car);
                found = daysLimit(found, p);
            }
            found.sort(order(p));
        }

        int start = (int) Math.max(0, num(p.get("startAt"), 0));
        int limit = (int) Math.min(s.maxPageSize, Math.max(1, num(p.get("limit"), 20)));
        StringBuilder sb = new StringBuilder("<objects resultCount=\"" + found.size() + "\">\n");
        for (int i = start; i < found.size() && i < start + limit; i++) car(sb, found.get(i), req.base, null);
        return sb.append("</objects>\n").toString();
    }

    /** A stored search profile (SearchFieldsActivity's filter) turned into the query parameters SearchResultsActivity would send. */
    static Map<String, String> fromFilter(JSONObject f) {
        Map<String, String> p = new HashMap<>();
        for (String key : LIST_KEYS) put(p, key, f.optString(key));
        put(p, "uitvoering", f.optString("uitvoering"));
        put(p, "kenteken", f.optString("kenteken"));
        range(p, f.optString("prijs"), "priceFrom", "priceTo");
        range(p, f.optString("kilometerstand"), "kilometerstand_vanaf", "kilometerstand_tot");
        range(p, f.optString("bouwjaar"), "bouwjaar_vanaf", "bouwjaar_tot");
        range(p, f.optString("verbruik"), "verbruik_vanaf", "verbruik_tot");
        range(p, f.optString("deuren"), "deuren_vanaf", "deuren_tot");
        if ("1".equals(f.optString("only_recent"))) p.put("recent", "1");
        return p;
    }

    private static void put(Map<String, String> p, String key, String value) {
        if (!StubServer.blank(value)) p.put(key, value);
    }

    /** "vanaf X", "tot Y" or "X-Y", split as SearchResultsActivity.getFilterItemFromToValues does. */
    private static void range(Map<String, String> p, String value, String fromKey, String toKey) {
        if (StubServer.blank(value)) return;
        String from = "", to = "";
        if (value.startsWith("vanaf ")) from = value.substring(6);
        else if (value.startsWith("tot ")) to = value.substring(4);
        else if (value.contains("-")) {
            from = value.substring(0, value.indexOf('-'));
            to = value.substring(value.indexOf('-') + 1);
        }
        p.put(fromKey, from);
        p.put(toKey, to);
    }

    /** A number out of "€ 5.000", "10.000 km", "1 op 15" or "2017"; dflt when there is none. */
    static double num(String text, double dflt) {
        if (text == null) return dflt;
        String t = text.replace("1 op ", "").replace(".", "").replace(",", ".").replaceAll("[^0-9.\\-]", "");
        try {
            return t.isEmpty() ? dflt : Double.parseDouble(t);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static boolean oneOf(String value, String wanted) {
        if (StubServer.blank(wanted)) return true;
        for (String w : wanted.split(",")) if (w.trim().equalsIgnoreCase(value)) return true;
        return false;
    }

    private static boolean between(JSONObject car, String key, Map<String, String> p, String fromKey, String toKey) {
        double from = num(p.get(fromKey), Double.NaN), to = num(p.get(toKey), Double.NaN);
        if (Double.isNaN(from) && Double.isNaN(to)) return true;
        if (!car.has(key)) return false;
        double v = car.optDouble(key);
        return (Double.isNaN(from) || v >= from) && (Double.isNaN(to) || v <= to);
    }

    private static String plate(String s) {
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }

    private static boolean matches(JSONObject car, Map<String, String> p, int recentDays) {
        for (String key : LIST_KEYS) if (!oneOf(car.optString(key), p.get(key))) return false;
        String uitvoering = p.get("uitvoering");
        if (!StubServer.blank(uitvoering) && !car.optString("uitvoering").toLowerCase().contains(uitvoering.toLowerCase())) return false;
        String kenteken = plate(p.get("kenteken"));
        if (!kenteken.isEmpty() && !plate(car.optString("kenteken")).contains(kenteken)) return false;
        if ("1".equals(p.get("recent")) && car.optInt("added_to_app_days_ago") > recentDays) return false;
        return between(car, "prijs", p, "priceFrom", "priceTo")
                && between(car, "km", p, "kilometerstand_vanaf", "kilometerstand_tot")
                && between(car, "bouwjaar", p, "bouwjaar_vanaf", "bouwjaar_tot")
                && between(car, "kmPerLiter", p, "verbruik_vanaf", "verbruik_tot")
                && between(car, "deuren", p, "deuren_vanaf", "deuren_tot");
    }

    /** daysLimit keeps the cars added in that many days; with daysLimitMinimumResults, at least that many of the newest. */
    private static List<JSONObject> daysLimit(List<JSONObject> cars, Map<String, String> p) {
        double days = num(p.get("daysLimit"), Double.NaN);
        if (Double.isNaN(days)) return cars;
        List<JSONObject> byAge = new ArrayList<>(cars);
        byAge.sort(Comparator.comparingInt(c -> c.optInt("added_to_app_days_ago")));
        int keep = (int) Math.max(0, num(p.get("daysLimitMinimumResults"), 0));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : byAge) if (c.optInt("added_to_app_days_ago") <= days || out.size() < keep) out.add(c);
        return out;
    }

    private static Comparator<JSONObject> order(Map<String, String> p) {
        Comparator<JSONObject> c = null;
        if (flag(p, "sort_asc")) c = by(car -> car.optDouble("prijs"));
        else if (flag(p, "sort_desc")) c = by(car -> -car.optDouble("prijs"));
        else if (flag(p, "sort_time_asc")) c = by(car -> -car.optDouble("added_days_ago")); // longest in stock first
        else if (flag(p, "sort_time_desc")) c = by(car -> car.optDouble("added_days_ago"));
        else if (flag(p, "sort_mileage_asc")) c = by(car -> car.optDouble("km"));
        else if (flag(p, "sort_mileage_desc")) c = by(car -> -car.optDouble("km"));
        else if (flag(p, "sort_bouwjaar_asc")) c = by(car -> car.optDouble("bouwjaar"));
        else if (flag(p, "sort_bouwjaar_desc")) c = by(car -> -car.optDouble("bouwjaar"));
        else if (flag(p, "sortMerkAsc") || flag(p, "sortMerkDesc")) {
            c = Comparator.comparing(car -> (car.optString("merk") + " " + car.optString("model")).toLowerCase());
            if (flag(p, "sortMerkDesc")) c = c.reversed();
        } else if (flag(p, "sortKentekenAsc") || flag(p, "sortKentekenDesc")) {
            c = Comparator.comparing(car -> plate(car.optString("kenteken")));
            if (flag(p, "sortKentekenDesc")) c = c.reversed();
        } else if (flag(p, "sortKavelnummerDesc")) c = by(car -> -car.optDouble("objectID"));
        if (c == null) c = by(car -> car.optDouble("added_to_app_days_ago")); // newest first
        return c.thenComparing(car -> car.optString("objectID"));
    }

    private static Comparator<JSONObject> by(ToDoubleFunction<JSONObject> key) {
        return Comparator.comparingDouble(key);
    }

    private static boolean flag(Map<String, String> p, String key) {
        return "1".equals(p.get(key));
    }

    /**
     * The ride-price comparison of GebruikOnderhoudDetailActivity: the fuel cost of the same ride with each car in
     * stock (kilometres / km per litre × fuel price), the cheapest ones below the ride's own cost. Item 0 carries the
     * echoed getCheaperCarId and a resultCount child; the cars follow with costsRit and costsDifferenceRit.
     */
    private String cheaperCar(Map<String, String> p, List<JSONObject> scope, String base) throws JSONException {
        double km = num2(p.get("totalKilometersRit")), total = num2(p.get("totalCostsRit")), fuel = num2(p.get("brandstofPrijsRit"));
        List<JSONObject> cheaper = new ArrayList<>();
        Map<JSONObject, Double> cost = new HashMap<>();
        if (km > 0 && fuel > 0 && total > 0) {
            for (JSONObject car : scope) {
                double perLiter = car.optDouble("kmPerLiter", 0);
                if (perLiter <= 0) continue;
                double c = Math.round(km / perLiter * fuel * 100) / 100.0;
                if (c < total) {
                    cost.put(car, c);
                    cheaper.add(car);
                }
            }
        }
        cheaper.sort(Comparator.comparingDouble(cost::get));
        int limit = (int) Math.max(1, num(p.get("limit"), 1));
        if (cheaper.size() > limit) cheaper = cheaper.subList(0, limit);
        StringBuilder sb = new StringBuilder("<objects>\n<object>\n");
        StubServer.tag(sb, "getCheaperCarId", p.getOrDefault("getCheaperCarId", ""));
        StubServer.tag(sb, "resultCount", cheaper.size());
        sb.append("</object>\n");
        for (JSONObject car : cheaper) {
            Map<String, String> extra = new HashMap<>();
            extra.put("costsRit", String.format(Locale.ROOT, "%.2f", cost.get(car)));
            extra.put("costsDifferenceRit", String.format(Locale.ROOT, "%.2f", total - cost.get(car)));
            car(sb, car, base, extra);
        }
        return sb.append("</objects>\n").toString();
    }

    private static double num2(String text) {
        try {
            return text == null ? 0 : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** One <object> with the fields the result rows and ItemDetailActivity read. */
    private void car(StringBuilder sb, JSONObject c, String base, Map<String, String> extra) throws JSONException {
        sb.append("<object>\n");
        Map<String, Object> f = new LinkedHashMap<>();
        for (String key : new String[] {"objectID", "merk", "model", "uitvoering", "prijs", "prijs_btw", "bouwjaar", "brandstof",
                "carrosserie", "kleur", "transmissie", "categorie", "kenteken", "vermogen", "cilinderinhoud", "added_days_ago",
                "added_to_app_days_ago", "opmerkingen", "vestiging"})
            f.put(key, c.optString(key));
        f.put("kmstand", String.format(Locale.GERMANY, "%,d km", c.optLong("km")));
        f.put("carrosserievorm", c.optString("carrosserie"));
        f.put("aantal_deuren", c.optString("deuren"));
        f.put("occasion", c.optString("categorie").equals("Nieuw") ? "Nee" : "Ja");
        if (c.has("kmPerLiter")) f.put("verbruik", String.format(Locale.GERMANY, "1 op %.1f", c.getDouble("kmPerLiter")));
        f.put("accessoires", String.join(", ", s.accessoryNames(c.optJSONArray("accessories"))));
        JSONArray ids = c.optJSONArray("accessories");
        StringBuilder idList = new StringBuilder();
        for (int i = 0; ids != null && i < ids.length(); i++) idList.append(i == 0 ? "" : ", ").append(ids.getString(i));
        f.put("accessoriesReport", new JSONObject().put("accessoriesIds", idList.toString()).toString());
        JSONObject branch = s.branch(c.optString("vestiging"));
        if (branch != null) f.put("locatie", branch.optString("plaats"));
        String link = "http://" + c.optString("dealer") + ".dealerhost.example/" + c.optString("objectID");
        f.put("deeplinkurl", link);
        f.put("shareUrl", link);
        f.put("titleForSharing", c.optString("merk") + " " + c.optString("model") + " " + c.optString("uitvoering"));
        if (extra != null) f.putAll(extra);
        for (Map.Entry<String, Object> e : f.entrySet())
            if (!String.valueOf(e.getValue()).isEmpty()) StubServer.tag(sb, e.getKey(), e.getValue());
        sb.append("<images>\n");
        JSONArray images = c.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) StubServer.tag(sb, "image", images.getString(i));
        sb.append("</images>\n");
        if (branch != null) {
            // Flat children only: DataHandler turns <dealer> into a JSONObject of child → text.
            sb.append("<dealer>\n");
            for (String key : new String[] {"id", "title", "naam", "straat", "huisnummer", "postcode", "plaats", "tel", "telForDisplay", "fax", "email"})
                if (branch.has(key)) StubServer.tag(sb, key, branch.optString(key));
            sb.append("</dealer>\n");
        }
        sb.append("</object>\n");
    }
}
