/*
 * Shows one button per entry in a map of server URLs to JSON configs and reports the tapped entry
 * to the host activity's onServerSelected. The map is restored from saved state in onViewCreated
 * and written back in onSaveInstanceState. Buttons are built only when the activity implements
 * HostCallbacks and the map is non-null.
 */
package app.auth.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.callbacks.HostCallbacks;
import app.util.ViewUtils;

import com.alsavio.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class ServerSelectorFragment extends Fragment {

   private final String serversKey = "servers" ;
   private HostCallbacks listener ;
   /**
    * Keys are the URLs passed to onServerSelected and also decide each button label; values are
    * passed along as the config.
    */
   private HashMap<String,JSONObject> serverMap;
    public static final Factory Factory = new ServerSelectorFragment.Factory(null);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_server_selector, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when the map is null, so a later restore yields null and no buttons.
        if(serverMap != null) outState.putSerializable(serversKey,serverMap);
    }

    private static final void onServerClick(ServerSelectorFragment fragment, Map.Entry server, View clickedView) {
        fragment.selectServer((String)((server.getKey())), (JSONObject)((server.getValue()))) ;
    }

    public final void selectServer(String url, JSONObject config) {
        if(listener != null) listener.onServerSelected(url , config );
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a HostCallbacks activity the method returns before building the list, so the
        // page stays empty and clicks have no listener.
        if(requireActivity() instanceof HostCallbacks){
            this.listener = (HostCallbacks) requireActivity() ;
        } else {  return; }

        // A restored map replaces the current one; with no saved state the current map is kept.
        if(savedInstanceState!= null) serverMap = (HashMap<String, JSONObject>) savedInstanceState.getSerializable(serversKey) ;
        if(serverMap!= null) {
            LinearLayout sl = (LinearLayout) view.findViewById(R.id.server_list);
            // HashMap iteration order is unspecified, so button order need not match the order
            // entries were added.
            Iterator<Map.Entry<String, JSONObject>> it = serverMap.entrySet().iterator();

            while (it.hasNext()) {
                final Map.Entry<String, JSONObject> server = it.next();
                Button button = new Button(new ContextThemeWrapper(this.requireContext(), R.style.white_button_style), (AttributeSet) null, R.style.white_button_style);
                String txt;
                // Labels come from the first case-sensitive match in this order, so a key holding
                // both "exec-na" and "exec-eu" reads America; a key with none of the markers is
                // shown as is.
                if (StringsKt.contains((CharSequence) server.getKey(), "exec-na", false)) {

                    txt = this.getResources().getString(R.string.AMERICA);
                } else if (StringsKt.contains((CharSequence) server.getKey(), "exec-eu", false)) {

                    txt = this.getResources().getString(R.string.EUROPE);
                } else if (StringsKt.contains((CharSequence) server.getKey(), "exec-mea", false)) {

                    txt = this.getResources().getString(R.string.MIDDLE_EAST);
                } else if (StringsKt.contains((CharSequence) server.getKey(), "exec-ma", false)) {

                    txt = this.getResources().getString(R.string.AFRICA);
                } else {
                    txt = server.getKey();
                }

                button.setText(((CharSequence) txt).toString());
                // Full width (-1, MATCH_PARENT) and wrap-content height (-2), with a 10 sp bottom
                // margin converted to pixels for the current context.
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(-1, -2);
                ViewUtils viewUtils = ViewUtils.INSTANCE;
                Context context = this.requireContext();
                params.bottomMargin = viewUtils.spToPx(10, context);
                button.setLayoutParams((ViewGroup.LayoutParams) params);
                button.setOnClickListener(clickedView -> onServerClick(this, server, clickedView));
                sl.addView((View) button);
            }
        }
    }

    public static final class Factory {
        public final ServerSelectorFragment create() {
            return new ServerSelectorFragment();
        }

        private Factory() {

        }

        public Factory(DefaultConstructorMarker marker) {
            this();
        }
    }
}
