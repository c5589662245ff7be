package com.elvivex.veganizeit.utilities;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * Purpose: The purpose of this class is to provide a live camera feed to
 * the user
 */

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

  //class
  private Camera camera;
  private SurfaceHolder surfaceHolder;

  //variables
  private int displayRotation;
  private Camera.Size previewSize;

  //lists
  private List<Camera.Size> supportedPreviewSizes;

  //============================================================================================
  //constructor
  public CameraPreview(Context context, Camera camera, int displayOrientation) {
    super(context);

    //create variables
    this.camera = camera;
    this.displayRotation = displayOrientation;

    //get camera parameters
    Camera.Parameters params = this.camera.getParameters();

    //get the biggest picture size as possible

    List<Camera.Size> allSize = params.getSupportedPictureSizes();

    //find biggest picture size
    int bigHeight = 0, bigWidth = 0;
    boolean usedSize = false;
    int usedArea = 0;
    // Among sizes above 1000 in both dimensions, the one with the largest area wins.
    for (Camera.Size size : allSize) {
      if (size.width * size.height > bigWidth * bigHeight) {
        bigWidth = size.width;
        bigHeight = size.height;
      }
      if (size.width > 1000 && size.height > 1000 && size.width * size.height > usedArea) {
        params.setPictureSize(size.width, size.height);
        usedArea = size.width * size.height;
        usedSize = true;
      }
    }
    // When no size passes, the listed size with the largest area is used.
    if (!usedSize) params.setPictureSize(bigWidth, bigHeight);

    //set focus mode
    List<String> focusModes = params.getSupportedFocusModes();
    // Continuous picture focus is used only when supported; otherwise the camera keeps its current
    // focus mode.
    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
      // Autofocus mode is supported
      params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    //set camera
    this.camera.setParameters(params);

    //Supported preview sizes
    supportedPreviewSizes = this.camera.getParameters().getSupportedPreviewSizes();

    //create holder
    surfaceHolder = getHolder();
    // The surface callbacks below attach the camera and start the preview.
    surfaceHolder.addCallback(this);
  }

  //============================================================================================
  //helper functions

  /**
   * Purpose: given a list of possible sizes choose an optimal size for the camera preview
   *
   * @param sizes list of possible sizes for the particular device
   * @param width the width of the view
   * @param height the height of the view
   * @return the optimal size for the camera preview
   */
  private Camera.Size findOptimalSize(List<Camera.Size> sizes, int width, int height) {
    //declare variables
    final double ASPECT_TOLERANCE = 0.1;
    // targetHeight is always the view height. With reverse set, it is compared against a size's
    // width in the first pass.
    double targetRatio = 0.0;
    double difference = Double.MAX_VALUE;
    int targetHeight = 0;

    Camera.Size optimalSize = null;
    boolean reverse = false;

    //check if reverse ration is needed
    switch (displayRotation) {
      case Surface.ROTATION_0:
        // For ROTATION_0 and ROTATION_180 the ratio is height/width; for 90 and 270 it is
        // width/height, with reverse set.
        targetRatio = (double) height / width;
        targetHeight = height;
        break;

      case Surface.ROTATION_90:
        targetRatio = (double) width / height;
        targetHeight = height;
        reverse = true;
        break;

      case Surface.ROTATION_180:
        targetRatio = (double) height / width;
        targetHeight = height;
        break;

      case Surface.ROTATION_270:
        targetRatio = (double) width / height;
        targetHeight = height;
        reverse = true;
        break;
    }

    //Try to find an size match aspect ratio and size
    if (sizes == null || targetRatio == 0) return null;

    // An unlisted rotation, or a zero target ratio, returns null before any search; onMeasure then
    // falls back.
    for (Camera.Size size : sizes) {
      double resultRatio = (double) size.height / size.width;
      // The tolerance is absolute, so 0.1 around a 1.78 target accepts ratios from 1.68 to 1.88.
      if (Math.abs(resultRatio - targetRatio) <= ASPECT_TOLERANCE) {

        //check if the ratio is reversed
        int searchResult;
        if (reverse) searchResult = size.width - targetHeight;
        else searchResult = size.height - targetHeight;

        //get smallest search result
        if (Math.abs(searchResult) < difference) {
          optimalSize = size;
          difference = Math.abs(searchResult);
        }
      }
    }

    //Cannot find the one match the aspect ratio, also accept the reversed ratio
    if (optimalSize == null) {
      difference = Double.MAX_VALUE;
      // Example: a 1080x1920 view at ROTATION_0 gives a target of 1.78, while a 1920x1080 size has
      // a ratio of 0.5625 and fails the first pass. Its reverse ratio of 1.78 matches here: the
      // width difference is 0 and the height difference is 840, so it is chosen.
      for (Camera.Size size : sizes) {

        //find smallest difference
        double ratioOfSize = (double) size.height / size.width;
        double ratioReverseSize = (double) size.width / size.height;
        if (Math.abs(ratioOfSize - targetRatio) <= ASPECT_TOLERANCE || Math.abs(ratioReverseSize - targetRatio) <= ASPECT_TOLERANCE) {
          int differenceSizeHeight = Math.abs(size.height - targetHeight);
          int differenceSizeWidth = Math.abs(size.width - targetHeight);

          //get smallest value
          if ((differenceSizeHeight < differenceSizeWidth) && differenceSizeHeight < difference) {
            optimalSize = size;
            difference = Math.abs(size.height - targetHeight);
          } else if ((differenceSizeWidth < differenceSizeHeight) && differenceSizeWidth < difference) {
            optimalSize = size;
            difference = Math.abs(size.width - targetHeight);
          }
        }
      }
    }

    //get smallest value once again, ignoring the aspect ratio
    if (optimalSize == null) {
      // Last pass: the size closest to targetHeight in either dimension wins, whatever its aspect
      // ratio.
      difference = Double.MAX_VALUE;
      for (Camera.Size size : sizes) {

        int differenceSizeHeight = Math.abs(size.height - targetHeight);
        int differenceSizeWidth = Math.abs(size.width - targetHeight);

        //get smallest value
        if ((differenceSizeHeight < differenceSizeWidth) && differenceSizeHeight < difference) {
          optimalSize = size;
          difference = Math.abs(size.height - targetHeight);
        } else if ((differenceSizeWidth < differenceSizeHeight) && differenceSizeWidth < difference) {
          optimalSize = size;
          difference = Math.abs(size.width - targetHeight);
        }
      }
    }

    // This can still be null, for example when the list is empty.
    return optimalSize;
  }

  /**
   * Purpose: Set a new camera
   *
   * @param newCamera the new camera
   */
  public void setCamera(Camera newCamera) {
    camera = newCamera;
    Camera.Parameters params = camera.getParameters();
    List<Camera.Size> allSize = params.getSupportedPictureSizes();
    // Unlike the constructor, this takes the last listed picture size.
    params.setPictureSize(allSize.get(allSize.size() - 1).width,
        allSize.get(allSize.size() - 1).height);

    //set focus mode
    List<String> focusModes = params.getSupportedFocusModes();
    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
      // Autofocus mode is supported
      params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    camera.setParameters(params);

    // An IOException is ignored here, and the preview stays stopped.
    try {
      camera.setPreviewDisplay(surfaceHolder);
      camera.startPreview();
    } catch (IOException e) {

    }
  }

  /**
   * Purpose: Sets the width and height of the view
   *
   * @param measureSpecWidth  width to be assigned to the CameraPreview
   * @param measureSpecHeight height to be assigned to the CameraPreview
   */
  @Override
  protected void onMeasure(int measureSpecWidth, int measureSpecHeight) {
    //get measurements
    final int width = resolveSize(getSuggestedMinimumWidth(), measureSpecWidth);
    final int height = resolveSize(getSuggestedMinimumHeight(), measureSpecHeight);

    //choose the preview size, falling back to the first supported one
    Camera.Size simple = findOptimalSize(supportedPreviewSizes, width, height);
    if (simple != null) {
      previewSize = simple;
    } else {
      previewSize = supportedPreviewSizes.get(0);
    }

    //set preview
    setMeasuredDimension(width, height);
  }

  //============================================================================================
  //Surface Holder callback methods

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    //check if the surface exists
    if (holder.getSurface() == null) return;

    //Stop preview before making changes
    if (camera != null) {
      // stopPreview can fail when the preview is not running yet; that failure is ignored, and the
      // preview restarts below.
      try {
        camera.stopPreview();
      } catch (Exception e) {

      }

      //start preview
      try {
        // previewSize is set in onMeasure, so measurement must happen before this callback runs.
        Camera.Parameters params = camera.getParameters();
        params.setPreviewSize(previewSize.width, previewSize.height);
        camera.setParameters(params);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // With no camera nothing happens; setCamera starts the preview itself later.
    if (camera != null) {
      try {
        camera.setPreviewDisplay(holder);
        camera.startPreview();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * This does not stop the preview or release the camera; this class never releases the camera.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {

  }

}
