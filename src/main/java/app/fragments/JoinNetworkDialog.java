/*
 * Shows a bottom-sheet form for joining a volunteer network and submits it to a web endpoint as
 * one GET request. onViewCreated binds the fields, pre-fills the email from the "login"
 * preferences and validates the form on submit. Only when every field passes does
 * sendVolunteerRequest build the query URL and send it through a one-shot Volley queue. The
 * progress bar doubles as the in-flight flag: it is shown when a request starts, hidden by either
 * callback, and blocks further sends while visible. A reply whose "success" field is 1 closes the
 * sheet.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.prileza.R;

import org.json.JSONException;
import org.json.JSONObject;

import prileza.prileza.Util.AppConstants;

public class JoinNetworkDialog extends BottomSheetDialogFragment {
    String logTag = "..." + JoinNetworkDialog.class.getSimpleName();
    ProgressBar progressBar;
    TextInputEditText nameField, emailField, languageField;
    Spinner zoneSpinner;
    Button submitButton;
    private static SharedPreferences loginPrefs;

    /**
     * The count is kept in the fragment arguments, so it survives when the framework recreates the
     * fragment.
     */
    public static JoinNetworkDialog newInstance(int itemCount) {
        JoinNetworkDialog frag = new JoinNetworkDialog();
        Bundle args = new Bundle();
        args.putInt("item_count", itemCount);
        frag.setArguments(args);
        return frag;
    }

    public void sendVolunteerRequest() {
        // A visible bar means a request is already in flight; returning here stops a double tap
        // from submitting twice.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        // Clears the label so that only the spinner shows while waiting.
        submitButton.setText(null);
        progressBar.setVisibility(View.VISIBLE);
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        queue.addRequestFinishedListener(request -> queue.stop());
        // Each value goes through Uri.encode, so spaces, "&" or "=" typed by the user cannot split
        // or add query parameters. String.valueOf turns the spinner selection into text, giving
        // "null" if nothing is selected.
        String volunteerUrl = AppConstants.volunteerApiUrl + "volunteer" +
                "?name=" + Uri.encode(nameField.getText().toString()) +
                "&email=" + Uri.encode(emailField.getText().toString()) +
                "&zone=" + Uri.encode(String.valueOf(zoneSpinner.getSelectedItem())) +
                "&lang=" + Uri.encode(languageField.getText().toString());
        // Uri.encode already turns spaces into %20, so this only affects spaces elsewhere in the
        // string, such as in volunteerApiUrl.
        volunteerUrl = volunteerUrl.replaceAll(" ", "%20");
        Log.i("JDN", volunteerUrl);
        // The two-argument StringRequest constructor issues a GET.
        StringRequest sr = new StringRequest(volunteerUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both callbacks restore the label and hide the bar, which allows sending again.
                submitButton.setText("Únete a la red");
                progressBar.setVisibility(View.GONE);
                Log.i("JDN SUCCESS", response);
                try {
                    JSONObject json = new JSONObject(response);
                    // The reply must be a JSON object with an integer "success". Any other value
                    // reports the data as not sent and keeps the sheet open, and a non-JSON body
                    // shows the exception text.
                    int success = json.getInt("success");
                    if (success == 1) {
                        Toast.makeText(getActivity(), "Enviado con éxito", Toast.LENGTH_LONG).show();
                        dismiss();
                    } else {
                        Toast.makeText(getActivity(), "Datos no enviados", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                submitButton.setText("Únete a la red");
                progressBar.setVisibility(View.GONE);
                Log.i("JDN ERROR", error.toString());
                Toast.makeText(getContext(), error.toString(), Toast.LENGTH_LONG).show();
            }
        });
        queue.add(sr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_join_network_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Get field from view
        emailField = (TextInputEditText) view.findViewById(R.id.textFieldEmail);
        loginPrefs = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        loginPrefs.edit();
        // Pre-fills the email saved at login; with none stored, setText receives null and the
        // field stays empty.
        emailField.setText(loginPrefs.getString("userEmail", null));
        zoneSpinner = (Spinner) view.findViewById(R.id.textFieldZone);
        nameField = (TextInputEditText) view.findViewById(R.id.textFieldName);
        languageField = (TextInputEditText) view.findViewById(R.id.textFieldLang);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);
        submitButton = (Button) view.findViewById(R.id.btn_get_started);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText focusView = null;
                //reset errors
                nameField.setError(null);
                emailField.setError(null);
                languageField.setError(null);

                // Checks run in order and stop at the first failure: name, email, language, then
                // the zone spinner. An empty text field gets the required-field error, while a
                // zone still on its prompt entry gets a toast instead.
                if (nameField.getText().toString().length() <= 0) {
                    Log.e(logTag, "ppppppppp");
                    focusView = nameField;
                } else if (emailField.getText().toString().length() <= 0) {
                    focusView = emailField;
                } else if (languageField.getText().toString().length() <= 0) {
                    focusView = languageField;
                } else if (String.valueOf(zoneSpinner.getSelectedItem()).equals(getString(R.string.zone_prompt))) {
                    Toast.makeText(getContext(), R.string.required_fieled, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Log.e(logTag, "qqqqqqqqq");
                    sendVolunteerRequest();
                    return;
                }
                // Reached only from the three text-field branches, so focusView is always set
                // here.
                focusView.setError(getString(R.string.required_fieled));
            }
        });
    }
}
