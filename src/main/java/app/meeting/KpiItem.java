/*
 * Builds a KPI display item from one JSON object, reading every field in the constructor through
 * MeetingJsonParser; two flag keys decide which optional parts are read. The static parser turns a
 * group object's "kpis" array into a list with one item per entry, in array order.
 */
package app.meeting;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.MeetingJsonParser;

public final class KpiItem {
    private Integer changed;
    private Integer groupId;
    private boolean evolutionEnabled;
    private EvolutionType evolutionType;
    private boolean targetEnabled;
    private Float evolutionValue;
    private Integer kpiId;
    private String kpiName;
    private Float mainValue;
    private Float targetValue;
    private String mainValueUnit;
    private String date;
    private String targetLabel;
    /**
     * Shared parser; KpiParser's constructor is private, so this is its only instance.
     */
    public static final KpiParser parser = new KpiParser();

    public KpiItem(JSONObject kpiJSON) {
        // Stays 0.0 unless evolution is enabled and its type is percentage.
        this.evolutionValue = Float.valueOf(0.0f);
        MeetingJsonParser meetingJsonParser = MeetingJsonParser.INSTANCE;
        this.kpiId = meetingJsonParser.getInt(kpiJSON, "id");
        this.groupId = meetingJsonParser.getInt(kpiJSON, "gid");
        this.kpiName = meetingJsonParser.getString2(kpiJSON, "kpi_name", true);
        this.mainValue = meetingJsonParser.getFloat(kpiJSON, "kpi_main_value");
        this.mainValueUnit = meetingJsonParser.getString2(kpiJSON, "kpi_main_value_unit", true);
        this.date = meetingJsonParser.getString2(kpiJSON, "kpi_date", true);
        this.targetValue = meetingJsonParser.getFloat(kpiJSON, "kpi_target_value");
        this.changed = meetingJsonParser.getInt(kpiJSON, "changed");
        int i = meetingJsonParser.getInt(kpiJSON, "kpi_add_target");
        boolean addEvolution = true;
        // Only the value 1 enables the target; any other number leaves targetLabel null.
        this.targetEnabled = i == 1;
        if (isTargetEnabled()) {
            this.targetLabel = meetingJsonParser.getString2(kpiJSON, "kpi_target_label", true);
        }
        // Evolution follows the same rule: 1 enables it, and anything else leaves evolutionType
        // null, not none, and evolutionValue at 0.0.
        if (meetingJsonParser.getInt(kpiJSON, "kpi_add_evolution") != 1) {
            addEvolution = false;
        }
        this.evolutionEnabled = addEvolution;
        if (isEvolutionEnabled()) {
            String evolutionTypeName = meetingJsonParser.getString2(kpiJSON, "kpi_evolution_type", true);
            EvolutionType evolutionType;
            // Matches only these exact lowercase names; any other string, such as "Arrow_Up" or
            // "", maps to none.
            switch (evolutionTypeName) {
                case "arrow_down":
                    evolutionType = EvolutionType.arrow_down;
                    break;
                case "arrow_horizontal":
                    evolutionType = EvolutionType.arrow_horizontal;
                    break;
                case "arrow_up":
                    evolutionType = EvolutionType.arrow_up;
                    break;
                case "percentage":
                    evolutionType = EvolutionType.percentage;
                    break;
                default:
                    evolutionType = EvolutionType.none;
                    break;
            }

            this.evolutionType = evolutionType;

            // Only percentage carries a number; the arrow types are shown through the type alone.
            if (this.evolutionType == EvolutionType.percentage) {
                this.evolutionValue = meetingJsonParser.getFloat(kpiJSON, "kpi_evolution_value");
            }
        }
    }

    public final boolean isEvolutionEnabled() {
        return evolutionEnabled;
    }

    public final boolean isTargetEnabled() {
        return targetEnabled;
    }

    public final String getDate() {
        return date;
    }

    public final EvolutionType getEvolutionType() {
        return evolutionType;
    }

    public final Float getEvolutionValue() {
        return evolutionValue;
    }

    public final Float getMainValue() {
        return mainValue;
    }

    public final String getMainValueUnit() {
        return mainValueUnit;
    }

    public final String getKpiName() {
        return kpiName;
    }

    public final String getTargetLabel() {
        return targetLabel;
    }

    public final Float getTargetValue() {
        return targetValue;
    }

    public enum EvolutionType {
        none,
        arrow_up,
        arrow_down,
        arrow_horizontal,
        percentage
    }

    public static final class KpiParser {

        private KpiParser() {
        }

        /**
         * A group without a "kpis" key yields an empty list rather than an error.
         */
        public final ArrayList<KpiItem> parseKpis(JSONObject groupJSON) {
            if (!groupJSON.has("kpis")) {
                return new ArrayList<>();
            }
            return parseArray(MeetingJsonParser.INSTANCE.getJsonArray(groupJSON, "kpis"));
        }

        /**
         * Reads indices 0 through length-1 in order; for an array of 3, lastIndex is 2 and the
         * loop returns right after building the item at index 2. An entry that isn't a JSON object
         * makes getJSONObject throw a JSONException, which rethrow passes to the caller unchecked.
         */
        public final ArrayList<KpiItem> parseArray(JSONArray kpiJSONArray) {
            try {
                if (kpiJSONArray.length() == 0) {
                    return new ArrayList<>();
                }
                ArrayList<KpiItem> kpis = new ArrayList<>();
                int i = 0;
                int lastIndex = kpiJSONArray.length() - 1;
                if (lastIndex >= 0) {
                    while (true) {
                        int next = i + 1;
                        JSONObject item = kpiJSONArray.getJSONObject(i);
                        kpis.add(new KpiItem(item));
                        if (i == lastIndex) {
                            return kpis;
                        }
                        i = next;
                    }
                }
                return kpis;
            } catch (Throwable exception) {
                throw rethrow(exception);
            }
        }

        // rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
