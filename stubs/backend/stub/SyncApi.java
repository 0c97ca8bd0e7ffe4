// Stand-in endpoint of the crash reports: the app posts a report (lb_crash_report) with
// its device, user, error and the events recorded before it; each report is kept, with the sender's
// session user, in "crash_reports" of the state. The other offline-sync calls are the
// ones the meetings, documents, group and notes areas serve.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncApi {
    private SyncApi() {}

    static void register(BackendStub stub) {
        stub.route("POST", "lb_crash_report", call -> {
            JSONArray reports = stub.data().optJSONArray("crash_reports");
            if (reports == null) stub.data().put("crash_reports", reports = new JSONArray());
            reports.put(new JSONObject(call.body.toString()).put("session_uid", call.uid == null ? "" : call.uid));
            call.send(200, "[true]");
        });
    }
}
