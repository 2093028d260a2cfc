/*
 * Receives each value picked for a FilterItem; an empty string means cleared.
 */
package nl.brivilio.autoapp;

public interface FilterItemListener {

    void itemPicked(FilterItem filterItem, String selectedContent);

}
