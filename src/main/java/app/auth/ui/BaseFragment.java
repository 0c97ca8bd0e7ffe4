/*
 * Base fragment that, once its view exists, keeps the host activity as its HostCallbacks listener
 * when the activity implements it; otherwise getListener returns null.
 */
package app.auth.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.callbacks.HostCallbacks;

public class BaseFragment extends Fragment {

  private HostCallbacks listener ;
  protected final HostCallbacks getListener(){
    return listener ;
  }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState) ;
        if(requireActivity() instanceof HostCallbacks) listener = (HostCallbacks) requireActivity();
    }
}
