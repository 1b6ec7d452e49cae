/*
 * Holds custom field definitions, each with an id, a name, value/label pairs and the project ids
 * it applies to, and looks them up by filtering the customFieldsInfo array. Lookup by id also
 * requires the field to apply to the given project and falls back to an empty CustomValue, while
 * lookup by name throws when nothing matches.
 */
package ods.einstein.api.objects;

import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

public class CustomValues {
    public class CustomValue {
        int id = 0;
        String name = "";

        public class PossibleValue {
            String value = "";
            String label = "";
        }

        PossibleValue[] values = {};
        int[] projects = {};

        public boolean appliableForProject(int projectId) {
            // An empty projects array gives false, so such a field is never found by
            // findCustomValueById.
            return Arrays.stream(projects).anyMatch(it -> it == projectId);
        }

        public String getName() {
            return name;
        }

        public String findLabel(String valueId) {
            // Values match case-insensitively; no match yields "" from a fresh PossibleValue.
            return Arrays.stream(values).filter(it -> it.value.equalsIgnoreCase(valueId)).findAny().orElse(new PossibleValue()).label;
        }

        public PossibleValue[] getValues() {
            return values;
        }

        // Maps lower-cased labels to lower-cased values
        public HashMap<String, String> collectValues() {
            HashMap<String, String> result = new HashMap<>();
            // The stream runs only for the side effect of put; labels equal after lower-casing
            // keep the last value.
            Arrays.stream(values).map(it -> result.put(it.label.toLowerCase(), it.value.toLowerCase())).collect(Collectors.toList());
            return result;
        }
    }

    CustomValue[] customFieldsInfo;

    // Returns an empty CustomValue when nothing matches
    public CustomValue findCustomValueById(int id, int projectId) {
        // The fallback has id 0, name "" and no values, so findLabel on it returns "".
        return Arrays.stream(customFieldsInfo).filter(it -> it.id == id && it.appliableForProject(projectId))
                .findAny().orElse(new CustomValue());
    }

    public int findIdByName(String name) {
        // Names compare case-insensitively, ignoring project; with duplicate names any matching id
        // may be returned.
        return Arrays.stream(customFieldsInfo).filter(it -> it.name.toLowerCase().equals(name.toLowerCase())).findAny()
                .orElseThrow(() -> new RuntimeException("Cannot find value by name " + name)).id;
    }


}
