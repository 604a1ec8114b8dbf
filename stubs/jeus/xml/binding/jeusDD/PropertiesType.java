/*
 * Stand-in for the host's deployment descriptor binding of a property list.
 */
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

public class PropertiesType {

    private final List<PropertyType> property = new ArrayList<>();

    public List<PropertyType> getProperty() {
        return property;
    }
}
