/*
 * Shows a profile image, whose URL is passed in the arguments, in a centred dim dialog and lets
 * the user save it as a JPEG on external storage. onCreateView binds the views and starts a
 * Picasso load into imageTarget. Its callbacks switch between a progress dialog and the image with
 * its save button, and they keep the loaded bitmap in a field. Saving first checks the write
 * permission and asks for it if it is missing. The permission result calls the click handler
 * again, which then writes the file and notifies the media scanner. onDestroy cancels the load,
 * dismisses the progress dialog and unbinds.
 */
package com.pelmevex.app.ui.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.pelmevex.app.R;
import com.pelmevex.app.utils.DialogUtils;
import com.pelmevex.app.utils.ErrorLogger;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

public class BigProfileImageDialogFragment extends DialogFragment {


    @BindView(R.id.profileImageIV)
    CircleImageView profileImageIV;
    @BindView(R.id.saveImageButton)
    Button saveImageButton;
    /**
     * Only onBitmapLoaded sets this. It stays null before that, so earlier save taps do nothing.
     */
    Bitmap bitmap;
    Unbinder unbinder;
    /**
     * Created in onPrepareLoad. It is dismissed on load success, load failure or in onDestroy,
     * whichever comes first.
     */
    SweetAlertDialog progressDialog;



    /**
     * Kept in a field so that onDestroy can pass the same instance to cancelRequest.
     */
    private Target imageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            BigProfileImageDialogFragment.this.bitmap = bitmap;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            profileImageIV.setVisibility(View.VISIBLE);
            profileImageIV.setImageBitmap(bitmap);
            saveImageButton.setVisibility(View.VISIBLE);
        }

        // Load failed: hide the progress dialog and tell the user.
        @Override
        public void onBitmapFailed(Drawable drawable) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(getActivity(), getString(R.string.image_cant_loading), Toast.LENGTH_SHORT).show();
        }

        // Load started: hide the image views and show a progress dialog.
        @Override
        public void onPrepareLoad(Drawable drawable) {
            profileImageIV.setVisibility(View.GONE);
            saveImageButton.setVisibility(View.GONE);
            progressDialog = DialogUtils.showLoading(getActivity(), getString(R.string.loading), R.color.tab_selected_bg);
        }
    };

    /**
     * The URL is stored under the "image.url" key, which loadImage reads back.
     */
    public static BigProfileImageDialogFragment newInstance(String imageUrl) {
        Bundle args = new Bundle();
        args.putString("image.url", imageUrl);
        BigProfileImageDialogFragment fragment = new BigProfileImageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @OnClick(R.id.saveImageButton)
    public void onSaveImageButtonClick() {
        if (bitmap != null) {
            boolean storagePermissionGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
            if (!storagePermissionGranted)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            else
                saveImage(bitmap);
        }
    }

    private void saveImage(Bitmap bitmap) {
        String root = Environment.getExternalStorageDirectory().toString();
        // mkdirs creates any missing folders and leaves an existing one as it is.
        File myDir = new File(root + "/WeProfile");
        myDir.mkdirs();
        Random generator = new Random();
        // nextInt(10000) yields 0..9999, e.g. Image-4821.jpg. A number whose file exists is drawn
        // again, so an earlier image is never replaced.
        int n = generator.nextInt(10000);
        String fname = "Image-" + n + ".jpg";
        File file = new File(myDir, fname);
        while (file.exists()) file = new File(myDir, "Image-" + generator.nextInt(10000) + ".jpg");
        try {
            // try-with-resources closes the stream before the media scan sees the file.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The JPEG quality is 90 on the 0–100 scale.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }
            // Runs only after the file is written and closed. Any exception skips the scan and the
            // success toast, is logged and tells the user.
            notifyMediaScanner(file);
            Toast.makeText(getActivity(), getString(R.string.image_saved_successfully), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            ErrorLogger.log(e);
            Toast.makeText(getActivity(), getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show();
        }
    }

    private void notifyMediaScanner(File file) {
        // KITKAT and later scan just the new file. Older versions broadcast media-mounted for the
        // whole external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            getActivity().sendBroadcast(mediaScanIntent);
        } else {
            getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style must be set before super.onCreateDialog builds the dialog, or it would not
        // apply.
        setStyle(STYLE_NORMAL, R.style.DialogOpeningAnimation);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_big_profile_image, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        loadImage();
        return rootView;
    }

    private void loadImage() {
        String imageUrl = getArguments().getString("image.url");
        Picasso.with(getActivity())
                .load(String.format(getString(R.string.media_address) + "image/w640h640/%s", imageUrl))
                .into(imageTarget);
    }

    @Override
    public void onStart() {
        super.onStart();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        WindowManager.LayoutParams wlmp = getDialog().getWindow().getAttributes();
        wlmp.gravity = Gravity.CENTER;
        wlmp.dimAmount = 0.50f;
        // FLAG_DIM_BEHIND together with dimAmount 0.5 darkens the activity behind the dialog
        // halfway.
        wlmp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getDialog().getWindow().setAttributes(wlmp);
        // The window is 250 px narrower and 500 px shorter than the display, so a 1080x1920
        // display gives 830x1420.
        getDialog().getWindow().setLayout(width - 250, height - 500);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant, the click handler checks the bitmap and the permission again and then saves.
        // Any other request code or a denial shows the access-denied toast.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            onSaveImageButtonClick();
        else
            Toast.makeText(getActivity(), getString(R.string.access_denied_to_save_image), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending load from calling back into views after unbind has cleared
        // them.
        Picasso.with(getActivity()).cancelRequest(imageTarget);
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        unbinder.unbind();
    }
}
