/*
 * Hosts the form that turns a chosen picture into a tiled design. It loads a downsampled preview
 * and lets the user set grid width, height, color count, tile shape, dithering and aspect locking.
 * On confirm it stores those values in DesignCreatorApplication and starts a DesignCreationTask.
 * Saved preferences seed the fields in onCreateView and are written back in onPause. The crop
 * rectangle from ImageViewSelectable, the keepAspect flag and the text watchers keep the height in
 * step with the width, while updateConfirmButton recomputes whether the confirm button is enabled;
 * when the task finishes, the host is told through DesignActionListener.
 */
package com.midania.designcreator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class ImageSettingsFragment extends android.support.v4.app.Fragment implements View.OnClickListener, DesignCreationTask.OnTaskFinishedListener
{
	/**
	 * Set in onAttach from the host activity and cleared in onDetach, so onTaskFinished skips the
	 * callback while detached.
	 */
	private DesignActionListener listener;

	// Width/height defaults
	private int width = 0;
	/**
	 * Saved grid size from preferences, capped at 9999 in onCreateView; syncOtherDimension scales
	 * these when no image is shown.
	 */
	private int height = 0;
	/**
	 * When true, the height field is disabled and derived from the width; the aspect check toggles
	 * it.
	 */
	private boolean keepAspect = true;

	// Selected crop area on the image view
	private Rect cropRect = new Rect();

	/**
	 * The URI is stored as a string, so imageURI must be non-null; onCreateView treats Uri.EMPTY
	 * as no image picked.
	 */
	public static ImageSettingsFragment newInstance(int sectionNumber, Uri imageURI)
	{
		ImageSettingsFragment fragment = new ImageSettingsFragment();
		Bundle args = new Bundle();

		args.putInt("section_number", sectionNumber);
		args.putString("image_uri", imageURI.toString());
		
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Rechecks the confirm button on every edit, then replaces any parsed value above maxValue
	 * with maxValue and shows a toast; typing 300 into a field capped at 250 leaves 250. The
	 * replacing setText re-enters this watcher, but the value then equals the cap, so it stops
	 * there. Text that does not parse, such as an empty field, is left as it is.
	 */
	class MaxValueWatcher implements TextWatcher
	{
		private EditText editText = null;
		private int maxValue = 250;

		MaxValueWatcher(EditText editText, int maxValue)
		{
			super();
			this.editText = editText;
			this.maxValue = maxValue;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateConfirmButton();

			try
			{
				int newValue = Integer.parseInt(editText.getText().toString());
				if(newValue > maxValue)
				{
					editText.setText(String.valueOf(maxValue));
					DesignCreatorApplication.showToast(Gravity.CENTER, getContext().getString(
							R.string.TooManyColorsText));
				}
			}
			catch(NumberFormatException ex)
			{
				// Do nothing
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}

	}

	// Given the new width of the design, derive the height so the
	// aspect ratio of the image (or of the selected crop area) is kept
	//
	private void syncOtherDimension(int newDimensionValue)
	{
		// During onCreateView getView() is still null, so edits made while the view is being built
		// return here without touching the height.
		if(getView() == null)
			return;

		ImageView imageView = getView().findViewById(R.id.image_view);
		EditText otherDimension = getView().findViewById(R.id.ImageHeightText);

		if(imageView != null && otherDimension != null)
		{
			Drawable drawable = imageView.getDrawable();
			if(drawable != null) // User selected an image, so it is valid
			{
				int newDimension = 0;
				// With no crop, the drawable's bounds are scaled: bounds of 600x400 and a new
				// width of 150 give a factor of 0.25 and a height of 100.
				if(cropRect.isEmpty())
				{
					float scaleFactor = (float) newDimensionValue / drawable.getBounds().width();
					newDimension = Math.round((float) drawable.getBounds().height() * scaleFactor);
				}
				else
				{
					EditText gridWidthEdit = getView().findViewById(R.id.ImageWidthText);

					// Callers pass the crop width here, so the factor is crop width over typed
					// width; a 200x100 crop with a typed width of 50 gives a factor of 4 and a
					// height of 100/4 = 25, matching the crop's shape. A non-numeric width throws
					// NumberFormatException to the caller.
					int editWidth = Integer.parseInt(gridWidthEdit.getText().toString());
					float scaleFactor = (float) newDimensionValue / editWidth;
					newDimension = Math.round(cropRect.height() / scaleFactor);
				}

				otherDimension.setText(String.valueOf(newDimension));
			}
			else
			{
				// Without an image the saved width/height ratio is kept: a saved 100x100 and a new
				// width of 50 give a height of 50.
				float scaleFactor = (float) newDimensionValue / width;
				otherDimension.setText(String.valueOf(Math.round(height * scaleFactor)));
			}
		}
	}

	@Override
	public void onTaskFinished()
	{
		// Reports completion by sending the host a button_pressed URI that carries the confirm
		// button id.
		Uri designButton = Uri.parse("button_pressed:" + R.id.confirm_action_button);
		if(listener != null)
		{
			listener.onButtonPressed(designButton);
		}
	}

	private void updateConfirmButton()
	{
		// Any failure, such as a null view or an empty or non-numeric field, is swallowed and
		// leaves the button as it was.
		try
		{
			EditText heightText = getView().findViewById(R.id.ImageHeightText);
			EditText widthText = getView().findViewById(R.id.ImageWidthText);

			Button confirmButton = getView().findViewById(R.id.confirm_action_button);
			Spinner shapeSpinner = getView().findViewById(R.id.shape_spinner);

			// Shape values are indexed by spinner position, so the spinner's entries must follow
			// Shape's declaration order.
			boolean enableButton = DesignCreatorApplication.hasMemoryFor(
					Integer.parseInt(widthText.getText().toString()),
					Integer.parseInt(heightText.getText().toString()),
					DesignCreatorApplication.Shape.values()[shapeSpinner.getSelectedItemPosition()]);

			if(!enableButton)
			{
				DesignCreatorApplication.showToast(Gravity.CENTER, DesignCreatorApplication.getAppContext().getString(
						R.string.design_too_large));
			}

			confirmButton.setEnabled(enableButton);
		}
		catch(Exception ex)
		{
			// Do nothing
		}
	}

	// Return the largest power of two <= value (at least 1). This is a usage hint, not necessarily
	// what
	// the
	// final image size will be.
	//
	private static int powerOfTwoFloor(double value)
	{
		// For example, 5.7 floors to 5, whose highest one bit is 4. Values below 1 floor to 0,
		// which has no set bit, so 1 is returned.
		int ret = Integer.highestOneBit((int) Math.floor(value));
		if(ret == 0)
			return 1;
		return ret;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// A context that is not an Activity leaves listener null, so onTaskFinished then sends
		// nothing.
		if(!(context instanceof Activity))
			return;
		Activity activity = (Activity) context;

		((MainActivity) activity).setTitleForPage(getArguments().getInt("section_number"));

		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the DesignActionListener so we can send events to the host
			listener = (DesignActionListener) activity;
		}
		catch(ClassCastException e)
		{
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();

		listener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.color_tile_layout, container, false);

		SharedPreferences prefs = ((DesignCreatorApplication) getActivity().getApplicationContext()).getPrefs();

		// Preferences seed the fields, and the caps of 9999 match the range filters on the size
		// fields.
		height = prefs.getInt("height", 100);
		width = prefs.getInt("width", 100);
		keepAspect = prefs.getBoolean("aspect", true);

		height = Math.min(height, 9999);
		width = Math.min(width, 9999);

		final ImageViewSelectable imageView = rootView.findViewById(R.id.image_view);
		// A finished selection replaces cropRect. With aspect locked and an image shown, the
		// height is derived again from the crop width, or from the typed width when the selection
		// is empty.
		imageView.setOnUpCallback(new ImageViewSelectable.SelectionCallback()
		{
			@Override
			public void onSelected(Rect selectionRect)
			{
				cropRect = selectionRect;

				EditText gridWidthEdit = getView().findViewById(R.id.ImageWidthText);
				if(gridWidthEdit != null && imageView.getDrawable() != null)
				{
					if(keepAspect)
					{
						try
						{
							int gridWidth = 0;
							if(cropRect.isEmpty())
								gridWidth = Integer.parseInt(String.valueOf(gridWidthEdit.getText()));
							else
								gridWidth = cropRect.width();

							syncOtherDimension(gridWidth);
						}
						catch(NumberFormatException ex)
						{
							// Do nothing
						}
					}
				}
			}
		});

		final Button confirmButton = rootView.findViewById(R.id.confirm_action_button);
		confirmButton.setOnClickListener(this);

		EditText widthEditText = rootView.findViewById(R.id.ImageWidthText);
		widthEditText.setFilters(new InputFilter[] { new InputRangeFilter(1, 9999) });
		// The filter rejects keystrokes outside 1..9999, and the watcher then lowers anything
		// above 250 to 250.
		widthEditText.addTextChangedListener(new MaxValueWatcher(widthEditText, 250));
		// After each width edit with aspect locked and an image shown, the height follows the
		// typed width when there is no crop, otherwise the crop width.
		widthEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				if(keepAspect)
				{
					if(imageView.getDrawable() != null)
					{
						try
						{
							int newDimension = 0;
							if(cropRect.isEmpty())
								newDimension = Integer.parseInt(String.valueOf(s));
							else
								newDimension = cropRect.width();

							syncOtherDimension(newDimension);
						}
						catch(NumberFormatException ex)
						{
							// Do nothing
						}
					}
				}
			}
		});

		EditText heightEditText = rootView.findViewById(R.id.ImageHeightText);
		heightEditText.setFilters(new InputFilter[] { new InputRangeFilter(1, 9999) });
		heightEditText.addTextChangedListener(new MaxValueWatcher(heightEditText, 250));

		EditText colorsEditText = rootView.findViewById(R.id.ColorCountEditText);
		colorsEditText.setFilters(new InputFilter[] { new InputRangeFilter(1, 999) });
		// Keystrokes outside 1..999 are rejected, and the watcher lowers counts above 50 to 50.
		colorsEditText.addTextChangedListener(new MaxValueWatcher(colorsEditText, 50));

		int numColors = Math.min(prefs.getInt("colorCount", 50), 999);
		colorsEditText.setText(String.valueOf(numColors));

		Spinner shapeSpinner = rootView.findViewById(R.id.shape_spinner);
		shapeSpinner.setSelection(prefs.getInt("tileType", 0));
		shapeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				updateConfirmButton();
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		CheckedTextView useDithering = rootView.findViewById(R.id.useDithering);
		useDithering.setOnClickListener(view -> {
			CheckedTextView thisView = (CheckedTextView) view;
			thisView.toggle();
		});
		useDithering.setChecked(prefs.getBoolean("useDithering", false));

		CheckedTextView autoAllowUnlimitedColors = rootView.findViewById(R.id.autoUseUnlimitedColors);
		// This toggle always ends unchecked and shows the too-many-colors toast, so the option
		// cannot be turned on from here.
		autoAllowUnlimitedColors.setOnClickListener(view -> {
			CheckedTextView thisView = (CheckedTextView) view;
			thisView.toggle();
			thisView.setChecked(false);
			DesignCreatorApplication.showToast(Gravity.CENTER, getContext().getString(
					R.string.TooManyColorsText));
		});
		autoAllowUnlimitedColors.setChecked(false);

		CheckedTextView enforceAspectCheck = rootView.findViewById(R.id.ImageUseAspectCheck);
		// Locking the aspect disables the height field and drops its range filter. TextView
		// filters also run on setText, so a derived height outside 1..9999 would otherwise be
		// rejected and leave the field empty. Unlocking restores the filter.
		enforceAspectCheck.setOnClickListener(view -> {
			CheckedTextView thisView = (CheckedTextView) view;
			thisView.toggle();
			keepAspect = thisView.isChecked();

			heightEditText.setEnabled(!keepAspect);
			if(keepAspect)
				heightEditText.setFilters(new InputFilter[] {});
			else
				heightEditText.setFilters(new InputFilter[] { new InputRangeFilter(1, 9999) });

			if(keepAspect)
			{
				if(imageView.getDrawable() != null)
				{
					try
					{
						int newDimension = 0;
						if(cropRect.isEmpty())
							newDimension = Integer.parseInt(String.valueOf(widthEditText.getText()));
						else
							newDimension = cropRect.width();
						syncOtherDimension(newDimension);
					}
					catch(NumberFormatException ex)
					{
						// Do nothing
					}
				}
			}

			updateConfirmButton();
		});
		enforceAspectCheck.setEnabled(true);
		enforceAspectCheck.setChecked(keepAspect);

		heightEditText.setEnabled(!keepAspect);

		Bundle bundle = getArguments();
		if(bundle != null)
		{
			Uri selectedImageUri = Uri.parse(bundle.getString("image_uri"));

			// When no image was picked, the else branch turns off the image-only options and
			// leaves the height editable.
			if(imageView != null && selectedImageUri.compareTo(Uri.EMPTY) != 0)
			{
				Bitmap scaledBitmap = null;

				try
				{
					// loadBitmap may return null for an undecodable stream. The catch turns that
					// into the bad-image toast, before any image control is enabled.
					scaledBitmap = loadBitmap(selectedImageUri);
					if(scaledBitmap == null) throw new IOException();
					imageView.setImageBitmap(scaledBitmap);

					colorsEditText.setEnabled(!autoAllowUnlimitedColors.isChecked());
					useDithering.setEnabled(true);
					autoAllowUnlimitedColors.setEnabled(true);

					if(keepAspect)
					{
						heightEditText.setFilters(new InputFilter[] {});

						// The view is not attached yet, so the width watcher cannot derive the
						// height, and it is set here from the bitmap instead: a saved width of 100
						// and a 600x400 bitmap give a ratio of 1/6 and a height of 67.
						float ratio = (float) width / scaledBitmap.getWidth();

						int newImageHeight = Math.round((float) scaledBitmap.getHeight() * ratio);
						heightEditText.setText(String.valueOf(newImageHeight));
					}
				}
				catch(Exception e)
				{
					// Any load failure, including a stream that cannot be opened, shows the
					// bad-image toast.
					DesignCreatorApplication.showToast(Gravity.CENTER, getString(R.string.bad_image_selection));
				}

			}
			else
			{
				autoAllowUnlimitedColors.setChecked(false);
				enforceAspectCheck.setChecked(false);
				enforceAspectCheck.setEnabled(false);
				useDithering.setEnabled(false);
				useDithering.setChecked(false);
				heightEditText.setEnabled(true);
			}
		}
		
		// Setting the width runs the width watchers, including the 250 cap. The height is written
		// only when unlocked, because a locked height was already derived from the bitmap.
		widthEditText.setText(String.valueOf(width));
		if(!keepAspect)
			heightEditText.setText(String.valueOf(height));

		return rootView;
	}

	@Override
	public void onClick(View view)
	{
		if(view.getId() == R.id.confirm_action_button)
		{
			DesignCreatorApplication myApp = (DesignCreatorApplication) getActivity().getApplication();

			try
			{
				EditText heightText = getView().findViewById(R.id.ImageHeightText);
				DesignCreatorApplication.setGridHeight(Integer.parseInt(String.valueOf(heightText.getText())));

				EditText widthText = getView().findViewById(R.id.ImageWidthText);
				DesignCreatorApplication.setGridWidth(Integer.parseInt(String.valueOf(widthText.getText())));

				EditText colorsText = getView().findViewById(R.id.ColorCountEditText);
				CheckedTextView autoAllowUnlimitedColors = getView().findViewById(R.id.autoUseUnlimitedColors);
				DesignCreatorApplication.setColorCount(autoAllowUnlimitedColors.isChecked() ? 999
						: Integer.parseInt(String.valueOf(colorsText.getText())));

				Spinner shapeSpinner = getView().findViewById(R.id.shape_spinner);
				DesignCreatorApplication.setShape(DesignCreatorApplication.Shape.values()[shapeSpinner.getSelectedItemPosition()]);

				CheckedTextView useDithering = getView().findViewById(R.id.useDithering);
				DesignCreatorApplication.setColorMode(useDithering.isChecked() ? ColorTiler.DitherType.Burkes
						: ColorTiler.DitherType.None);

				// Reject empty designs and designs with fewer than two colors
				if(DesignCreatorApplication.getGridWidthValue() == 0 || DesignCreatorApplication.getGridHeight() == 0
						|| DesignCreatorApplication.getColorCount() <= 1)
				{
					// Reuses the catch below, so designs with zero size or fewer than two colors
					// get the same toast as fields that don't parse.
					throw new NumberFormatException();
				}

				myApp.resetDesignName();
				DesignView.clearSelectionOrigin();

				// Express the crop area relative to the displayed image bounds
				ImageView imageView = getView().findViewById(R.id.image_view);
				Rect imageRect = ImageViewSelectable.getImageBounds(imageView);
				// The crop is turned into fractions of the displayed image: bounds with left 100
				// and width 400, plus a crop at x=200 with width 100, give left 0.25 and width
				// 0.25, so the RectF spans 0.25 to 0.5 horizontally.
				float left = (float) (cropRect.left - imageRect.left) / imageRect.width();
				float top = (float) (cropRect.top - imageRect.top) / imageRect.height();
				float cropWidth = (float) cropRect.width() / imageRect.width();
				float cropHeight = (float) cropRect.height() / imageRect.height();

				// Runs on the thread pool and reports back to this fragment through
				// onTaskFinished.
				new DesignCreationTask(this, new RectF(left, top, cropWidth + left, cropHeight + top))
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			catch(NumberFormatException ex)
			{
				Toast.makeText(getContext(), 2131755111, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Given an image URI, read the image dimensions first, then load a
	// downscaled bitmap (if needed to save memory)
	//
	public final Bitmap loadBitmap(Uri selectedImageUri) throws IOException
	{
		// The first pass decodes only the bounds. That pass consumes the stream, so a second
		// stream is opened for the real decode.
		InputStream is = getActivity().getContentResolver().openInputStream(selectedImageUri);

		int scale = 1;

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		o.inDither = true;
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;

		BitmapFactory.decodeStream(is, null, o);

		is.close();

		// BitmapFactory leaves -1 in outWidth/outHeight when the stream can't be decoded;
		// returning null makes onCreateView show its bad-image toast.
		if(o.outWidth == -1 || o.outHeight == -1)
			return null;

		// Downsample large images so the longer side is roughly this size
		final int MAX_IMAGE_SIZE = 600;

		int originalSize = (o.outHeight > o.outWidth) ? o.outHeight : o.outWidth;

		// A 2000x1500 image gives 2000/600 = 3, which rounds down to a sample size of 2, so about
		// 1000x750 is decoded. Images whose longer side is 600 or less keep a sample size of 1.
		if(originalSize > MAX_IMAGE_SIZE)
			scale = (originalSize / MAX_IMAGE_SIZE);

		BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
		scaleOptions.inSampleSize = powerOfTwoFloor(scale);
		scaleOptions.inDither = true; // Allow dithering
		scaleOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		is = getActivity().getContentResolver().openInputStream(selectedImageUri);
		Bitmap imageBitmap = BitmapFactory.decodeStream(is, null, scaleOptions);
		is.close();

		return imageBitmap;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		SharedPreferences prefs = ((DesignCreatorApplication) getActivity().getApplicationContext())
				.getPrefs();

		View rootView = getView();

		// Hide the soft keyboard
		try
		{
			InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);

			inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		}
		catch(Exception ex)
		{
			// Do nothing because not important if soft keyboard gets de-selected
		}

		Spinner shapeSpinner = rootView.findViewById(R.id.shape_spinner);
		// Each value is committed on its own. A width that fails to parse also skips the height
		// and color count, while the shape and the aspect flag are still saved.
		prefs.edit().putInt("tileType", shapeSpinner.getSelectedItemPosition()).commit();

		try
		{
			EditText sizeEdit = rootView.findViewById(R.id.ImageWidthText);
			prefs.edit().putInt("width", Integer.parseInt(sizeEdit.getText().toString())).commit();

			sizeEdit = rootView.findViewById(R.id.ImageHeightText);
			prefs.edit().putInt("height", Integer.parseInt(sizeEdit.getText().toString())).commit();

			EditText colorSizeEdit = rootView.findViewById(R.id.ColorCountEditText);
			prefs.edit().putInt("colorCount", Integer.parseInt(colorSizeEdit.getText().toString()))
					.commit();
		}
		catch(NumberFormatException ex)
		{
			// Do nothing
		}

		CheckedTextView enforceAspectCheck = rootView.findViewById(R.id.ImageUseAspectCheck);
		prefs.edit().putBoolean("aspect", enforceAspectCheck.isChecked()).commit();

		ImageView imageView = rootView.findViewById(R.id.image_view);
		// These two options are saved only while an image is shown, because without one they were
		// forced off and saving would replace the stored choices.
		if(imageView.getDrawable() != null)
		{
			CheckedTextView autoAllowUnlimitedColors = rootView.findViewById(R.id.autoUseUnlimitedColors);
			prefs.edit().putBoolean("colorsUnlimited", autoAllowUnlimitedColors.isChecked()).commit();

			CheckedTextView useDithering = rootView.findViewById(R.id.useDithering);
			prefs.edit().putBoolean("useDithering", useDithering.isChecked()).commit();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// The view exists by now, so this is the first button check that reads real fields; the
		// earlier calls during onCreateView returned through the swallowed exception.
		updateConfirmButton();
	}
	

}
