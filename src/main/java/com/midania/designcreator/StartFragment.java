/*
 * Builds the start screen, where every button and the quote text share one click handler.
 * Depending on the button, that handler shows a toast when no design or design data is available,
 * asks for a storage permission, opens a file or save dialog, or forwards the press to the host
 * activity as a URI. When a permission request is granted, its request code is stored and then
 * replayed in onResume, which clears it afterwards. The import button starts the system image
 * picker, and its result is stored on the application before the press is forwarded. The listener
 * is set in onAttach and cleared in onDetach, so presses are dropped while the fragment is
 * detached.
 */
package com.midania.designcreator;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class StartFragment extends Fragment implements View.OnClickListener {

    /**
     * These request codes go to requestPermissions and also act as the pending-action keys in
     * onResume. They must stay distinct and must not be 0, because 0 means nothing is pending. The
     * image picker uses its own request code, 1.
     */
    private static final int REQUEST_OPEN_DESIGN = 111;
    private static final int REQUEST_DELETE_DESIGNS = 112;
    private static final int REQUEST_EDIT_DESIGN = 113;
    private static final int REQUEST_SAVE_DESIGN = 114;
    private static final int REQUEST_ADD_SCHEMA = 115;
    private static final int REQUEST_SAVE_SCHEMA = 116;
    private static final int REQUEST_EXPORT_DESIGN = 117;

    /**
     * Set to a granted request code in onRequestPermissionsResult, then used and reset to 0 in
     * onResume.
     */
    private int pendingPermissionRequest = 0;
    private DesignActionListener listener;
    /**
     * Static, so every instance of this fragment shares it. onCreateView replaces it with a random
     * pick each time the view is built, and each tap on the quote advances it.
     */
    private static int quoteIndex;

    /**
     * Packs the button id and optional extra into a URI such as "button_pressed:42#myDesign" for
     * the activity's listener; with null extra there is no "#" part. Does nothing once the fragment
     * is detached and listener is null.
     */
    private void notifyButtonPressed(int buttonId, String additionalInfo) {
        Uri uri = Uri.parse("button_pressed:"+String.valueOf(buttonId)
                + (additionalInfo == null ? "" : "#" + additionalInfo));
        if(listener != null) {
            listener.onButtonPressed(uri);
        }
    }

    /**
     * Returns a new instance of this fragment.
     */
    public static StartFragment newInstance(int sectionNumber) {
        // The section number travels in the arguments Bundle. onAttach reads it from there to set
        // the activity title.
        StartFragment fragment = new StartFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed picker is ignored, so the import URI keeps its previous value.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Request code 1 is the code onClick gives the image chooser. The chosen URI is stored
            // on the application first, so it is already set when the listener receives the
            // btn_import press.
            case 1:
                if (data != null ) {
                    DesignCreatorApplication.setImportUri(data.getData());
                    notifyButtonPressed(R.id.btn_import, null);
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The fragment must come from newInstance, because without arguments getArguments()
        // returns null and the title call throws. The host must also be a MainActivity.
        super.onAttach(activity);
        ((MainActivity) activity).setTitleForPage(getArguments().getInt("section_number"));
        // A host that does not implement DesignActionListener fails the cast here, and the
        // exception is rethrown with the activity's name in the message.
        try {
            listener = (DesignActionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so state has to pass
     * through the arguments Bundle rather than the constructor.
     */
    public StartFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the fragment layout.
        View rootView = inflater.inflate(R.layout.start_fragment_container, container, false);

        // Every button is registered with this fragment as its listener, and onClick tells them
        // apart by view id.
        Button newDesignButton = (Button)rootView.findViewById(R.id.btn_newDesign);
        newDesignButton.setOnClickListener(this);

        Button importDesignButton = (Button)rootView.findViewById(R.id.btn_import);
        importDesignButton.setOnClickListener(this);

        Button savedDesignsButton = (Button)rootView.findViewById(R.id.btn_openDesign);
        savedDesignsButton.setOnClickListener(this);

        Button saveDesignButton = (Button)rootView.findViewById(R.id.btn_save);
        saveDesignButton.setOnClickListener(this);

        Button addSchemaImageButton = (Button)rootView.findViewById(R.id.btn_add_custom_image);
        addSchemaImageButton.setOnClickListener(this);

        ImageButton editDesignButton = (ImageButton)rootView.findViewById(R.id.btn_edit);
        editDesignButton.setOnClickListener(this);

        ImageButton exportDesignButton = (ImageButton)rootView.findViewById(R.id.btn_export);
        exportDesignButton.setOnClickListener(this);

        ImageButton deleteDesignButton = (ImageButton)rootView.findViewById(R.id.btn_discard_saved_design);
        deleteDesignButton.setOnClickListener(this);

        ImageButton saveSchemaImageButton = (ImageButton)rootView.findViewById(R.id.btn_save_custom_image);
        saveSchemaImageButton.setOnClickListener(this);

        // Picks a new random starting quote each time the view is created. nextInt throws if
        // quote_array is empty.
        Random random = new Random();
        String[] quotes = getResources().getStringArray(R.array.quote_array);
        quoteIndex = random.nextInt(quotes.length);

        TextView quoteTextView = (TextView) rootView.findViewById(R.id.text_quote);
        quoteTextView.setText(quotes[quoteIndex]);
        quoteTextView.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {

        // The application instance is used only for getDesignData. The design name, the import URI
        // and the toasts go through static methods.
        DesignCreatorApplication designCreatorApplication = (DesignCreatorApplication)getActivity().getApplication();
        switch(v.getId()) {
            case R.id.btn_newDesign:
                // Resets the shared import URI to Uri.EMPTY, replacing any image chosen earlier,
                // before the activity handles the press.
                DesignCreatorApplication.setImportUri(Uri.EMPTY);
                notifyButtonPressed(R.id.btn_newDesign, null);
                break;
            case R.id.btn_import:
                // No permission check is made for import. The picker's result comes back to
                // onActivityResult with request code 1.
                Intent intent = new Intent();
                // Show only images, no videos or anything else
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Only content that can be opened as a stream is offered.
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Always show the chooser (if there are multiple options available)
                startActivityForResult(
                        Intent.createChooser(
                                intent, getString(R.string.select_image_title)), 1);
                break;

            case R.id.btn_openDesign:
                // Each storage action follows the same pattern. If the permission is missing, its
                // request code is sent to requestPermissions and the action waits for onResume;
                // otherwise it runs at once. Opening a design needs read permission and does not
                // require a loaded design.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            REQUEST_OPEN_DESIGN);
                } else {
                    FileDialogFragment openDesignDialog = FileDialogFragment.newInstance(FileDialogFragment.FileAction.OPEN);
                    openDesignDialog.show(getFragmentManager(), "open_design_dialog");
                }
                break;

            case R.id.btn_export:
                // An empty design name means no design is loaded. Export then stops with a toast
                // before any permission is asked for.
                if (DesignCreatorApplication.getDesignName().isEmpty()) {
                    DesignCreatorApplication.showToast(Gravity.CENTER, getString(R.string.no_design_loaded));
                } else {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_EXPORT_DESIGN);
                    } else {
                        FileDialogFragment exportDesignDialog = FileDialogFragment.newInstance(FileDialogFragment.FileAction.EXPORT);
                        exportDesignDialog.show(getFragmentManager(), "export_design_dialog");
                    }
                }
                break;

            case R.id.btn_edit:
                // Edit uses the same loaded-design check as export. If the design name is empty,
                // it stops with a toast.
                if (DesignCreatorApplication.getDesignName().isEmpty()) {
                    DesignCreatorApplication.showToast(Gravity.CENTER, getString(R.string.no_design_loaded));
                } else {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_EDIT_DESIGN);
                    } else {
                        // The design name becomes the URI fragment, for example
                        // "button_pressed:42#myDesign", where 42 stands for the button id.
                        notifyButtonPressed(R.id.btn_edit, DesignCreatorApplication.getDesignName());
                    }
                }
                break;

            case R.id.btn_save:
                // Save checks the design data rather than the design name, and it asks for write
                // permission instead of read.
                if (designCreatorApplication.getDesignData().isEmpty()) {
                    DesignCreatorApplication.showToast(Gravity.CENTER, getString(R.string.nothing_to_save));
                } else {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_SAVE_DESIGN);
                    } else {
                        SaveDesignDialog saveDesignDialog = new SaveDesignDialog();
                        saveDesignDialog.show(getFragmentManager(), "save_design_dialog");
                    }
                }
                break;

            case R.id.btn_add_custom_image:
                // Adding a custom image needs design data to be present and write permission. The
                // image itself is handled by the activity after the press is forwarded.
                if (designCreatorApplication.getDesignData().isEmpty()) {
                    DesignCreatorApplication.showToast(Gravity.CENTER, getString(R.string.no_design_for_custom_image));
                } else {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_ADD_SCHEMA);
                    } else {
                        notifyButtonPressed(R.id.btn_add_custom_image, null);
                    }
                }
                break;

            case R.id.btn_save_custom_image:
                // Saving a custom image has no precondition other than write permission.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_SAVE_SCHEMA);
                } else {
                    notifyButtonPressed(R.id.btn_save_custom_image, null);
                }
                break;

            case R.id.btn_discard_saved_design:
                // Deleting designs needs only write permission and does not require a loaded
                // design.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_DELETE_DESIGNS);
                } else {
                    FileDialogFragment deleteDesignDialog = FileDialogFragment.newInstance(FileDialogFragment.FileAction.DELETE);
                    deleteDesignDialog.show(getFragmentManager(), "delete_design_dialog");
                }
                break;

            case R.id.text_quote:
                String[] quotes = getResources().getStringArray(R.array.quote_array);
                // Advances to the next quote and wraps around after the last one. With three
                // quotes, index 2 becomes 0 and index 0 becomes 1.
                quoteIndex = quoteIndex == quotes.length-1 ? 0 : ++quoteIndex;
                // v is the quote TextView itself, and findViewById also matches the view's own id,
                // so this returns v.
                TextView quoteTextView = (TextView) v.findViewById(R.id.text_quote);
                quoteTextView.setText(quotes[quoteIndex]);
                break;

            default:
                break;
        }
        // Every click is logged, including quote taps and ids that match no case.
        Log.i("Button pressed:", String.valueOf(v.getId()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //check if user granted a permission
        pendingPermissionRequest = requestCode;
        // Only grantResults[0] is checked, because each request in this class asks for exactly one
        // permission.
        if (!(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(getContext(), R.string.no_permission, Toast.LENGTH_SHORT).show();
            pendingPermissionRequest = 0; //set this to 0 to indicate no permission request is pending
        }
    }

    /**
     * Execute pending actions waiting for required permission (if any)
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each case repeats the granted branch of the matching button in onClick. The
        // loaded-design and design-data checks are not run again at this point.
        switch (pendingPermissionRequest) {
            case REQUEST_OPEN_DESIGN: {
                FileDialogFragment openDesignDialog = FileDialogFragment.newInstance(FileDialogFragment.FileAction.OPEN);
                openDesignDialog.show(getFragmentManager(), "open_design_dialog");
                break;
            }
            case REQUEST_EXPORT_DESIGN: {
                FileDialogFragment exportDesignDialog = FileDialogFragment.newInstance(FileDialogFragment.FileAction.EXPORT);
                exportDesignDialog.show(getFragmentManager(), "export_design_dialog");
                break;
            }
            case REQUEST_EDIT_DESIGN: {
                notifyButtonPressed(R.id.btn_edit, DesignCreatorApplication.getDesignName());
                break;
            }
            case REQUEST_SAVE_DESIGN: {
                SaveDesignDialog saveDesignDialog = new SaveDesignDialog();
                saveDesignDialog.show(getFragmentManager(), "save_design_dialog");
                break;
            }
            case REQUEST_ADD_SCHEMA: {
                notifyButtonPressed(R.id.btn_add_custom_image, null);
                break;
            }
            case REQUEST_SAVE_SCHEMA: {
                notifyButtonPressed(R.id.btn_save_custom_image, null);
                break;
            }
            case REQUEST_DELETE_DESIGNS: {
                FileDialogFragment deleteDesignDialog = FileDialogFragment.newInstance(FileDialogFragment.FileAction.DELETE);
                deleteDesignDialog.show(getFragmentManager(), "delete_design_dialog");
                break;
            }
        }
        // Reset after every resume, so a stored code is acted on at most once. A resume with the
        // code at 0 falls through the switch and does nothing.
        pendingPermissionRequest = 0;
    }
}
