package elronex.view.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the screens that load from the API: inflates the layout, shows the loading dialog while
 * the first load runs and hands the views to setupViews.
 */
public abstract class BaseFragment extends Fragment {

    protected Context context;
    protected SharedPreferences preferences;
    protected ProgressDialog loadingDialog;

    protected abstract int getLayoutResId();

    protected abstract void setupViews(View view);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        preferences = context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        loadingDialog = new ProgressDialog(context);
        loadingDialog.show();
        setupViews(view);
        return view;
    }

    /**
     * Closes the loading dialog and shows the message; a title of -1 shows none.
     */
    protected void showAlert(int title, String message) {
        loadingDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (title != -1) {
            builder.setTitle(title);
        }
        builder.show();
    }
}
