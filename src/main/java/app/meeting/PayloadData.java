/*
 * Unpacks a four-item string list into a label, a code and a detail. Any list of another length
 * leaves those three fields null and valid false.
 */
package app.meeting;

import java.io.Serializable;
import java.util.List;

public final class PayloadData implements Serializable {
    private boolean valid;
    private String label;
    private String code;
    private String detail;

    public PayloadData(List<String> payLoad) {
        // Only an exact size of 4 is accepted, and item 0 is skipped. For ["x", "A", "B", "C"],
        // label is "A", code is "B" and detail is "C".
        if (payLoad.size() == 4) {
            valid = true;
            label = payLoad.get(1);
            code = payLoad.get(2);
            detail = payLoad.get(3);
        } else {
            valid = false;
        }

    }

    public final String getDetail() {
        return this.detail;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getLabel() {
        return this.label;
    }
}
