/*
 * Captures camera preview frames for an outgoing video stream and shows the local preview inside a
 * given layout. The constructor registers the object as its own surface callback. init adds it to
 * the layout, surfaceCreated opens the camera and installs a frame callback, surfaceChanged
 * applies preview parameters and attaches the display, and start posts the preview start to the
 * handler. The frame callback passes every third or fifth frame to sendVideo, and only while
 * neither pausing nor stopping. On Droid devices sendVideo first downscales the NV21 frame to a
 * 176x144 planar buffer, then hands it to the native interface. surfaceDestroyed releases the
 * camera, while stop only halts the preview.
 */
package com.gartero.dVideo;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;

import com.gartero.dUtil.utils.Dlog;
import com.gartero.myapputils.AppDeviceInfo;

//VIEW or SURFACE to display locally captured video from outgoing camera

public class BitmapCamera extends VideoOutgoingCamera implements SurfaceHolder.Callback {

    private final String            TAG              = getClass().getSimpleName();

    private SurfaceHolder           mHolder;
    private Camera                  mCamera;

    /**
     * Static, so it is shared by all instances and rewritten by each constructor; it picks both
     * the preview-size rule in surfaceChanged and the scaling path in sendVideo.
     */
    private static boolean          mDroidDevice;
    
    private VideoInterface          mNativeVideo     = null;
    /**
     * Counts every non-null preview frame and drives the decimation in the frame callback.
     */
    private int                     mCount = 0;

    /**
     * Set by stop and read in the frame callback, so frames arriving after stop skip sendVideo.
     */
    private boolean                 mPreparingToStop = false;
    /**
     * Set at once by setPauseVideo, before the posted stop or start of the preview runs.
     */
    private boolean                 mPauseVideoOn    = false;
    private boolean                 mLocalVideoOn    = true;

    /**
     * Requested size from init, reused by changeCamera and applied in surfaceChanged.
     */
    private int                     mPreviewWidth;
    private int                     mPreviewHeight;
   
    /**
     * Created in the constructor, so posted runnables run on the constructing thread's looper.
     */
    private Handler                 mHandler         = null;
    
    private LinearLayout            mLlCapturedVideo;
    /**
     * When true, and the device reports front-camera support, surfaceChanged sets the camera-id
     * parameter.
     */
    private boolean  				 mFFCamera     = true;

    /**
     * Size the camera is taken to deliver after surfaceChanged; it is the scaling source on Droid
     * devices with SDK 7 or later, and stays 0 until surfaceChanged runs.
     */
    private int						mCapturePreviewWidth	= 0;
    private int						mCapturePreviewHeight	= 0;
    /**
     * True means every third frame is sent; false means every fifth.
     */
    private boolean 				mCaptureHigherFrames;

    
    public BitmapCamera(Context context, LinearLayout llCapturedVideo, VideoInterface ivi) {
        super(context);
        Dlog.log(TAG, "BitmapCamera()");

        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push-buffer type lets the camera feed preview buffers straight into this surface.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mNativeVideo = ivi;
        mLlCapturedVideo = llCapturedVideo;
        mDroidDevice = AppDeviceInfo.IS_DROID;
        mHandler = new Handler();
        // Only the listed devices get the higher rate; every other device falls to the default
        // case.
        switch (AppDeviceInfo.MY_DEVICE) 
        {
        case G3_HERO:
		case DROID_SHOLES:
		case EVO_SUPERSONIC:
		case SGALAXY_GT_I9000:
        	mCaptureHigherFrames = true;break;
        default:
        	mCaptureHigherFrames = false;
        }
    }

    @Override
    public boolean init(int dest_port, int width, int height, int frames_per_sec) {
        Dlog.log(TAG, "init port:" + dest_port
                + ", W:" + width
                + ", H:" + height
                + ", frameRate:" + frames_per_sec);
        try {
            mPreviewWidth = width;
            mPreviewHeight = height;
            // Adding the view to the layout lets its surface be created, which leads to
            // surfaceCreated. If addView throws, the catch returns false.
            mLlCapturedVideo.addView(BitmapCamera.this);
            return true;
        } catch (Exception e_int) {
        	Dlog.log(TAG, "createSurface Exp:" + e_int );
            Dlog.error(TAG, e_int);
           
            return false;
        }
    }
    public boolean changeCamera(boolean ffCamera)
    {
    	Dlog.logE(TAG, "changeCamera " + ffCamera);
    	if (ffCamera)
    	{
    		mFFCamera = true;
    	}
    	else
    	{
    		mFFCamera = false; 
    	}
    	// Removing the view and re-adding it through init lets the surface callbacks run again, so
    	// a camera is opened and the new mFFCamera choice is applied in surfaceChanged.
    	mLlCapturedVideo.removeAllViews();
    	mCamera = null;
    	// init ignores its port and rate arguments, so only the stored preview size matters here.
    	boolean initSuccess = init(-1, mPreviewWidth, mPreviewHeight, ImageFormat.NV21);
    	if(initSuccess) 
    	{
    		// start only posts startPreview; if that runnable runs before surfaceCreated has
    		// opened a camera, it just logs that mCamera is null.
    		boolean startSuccess = start();
    		if (!startSuccess)
    		{
    			Dlog.logE(TAG, "changeCamera unable to start camera");
    		}
    	}
    	else
    	{
    		Dlog.logE(TAG, "changeCamera initSuccess is failed");
    	}
        // Returns true whatever happened; failures are only logged.
        return true;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Dlog.log(TAG, "surfaceCreated mFFCamera:" + mFFCamera);
        try {
            // In REC_ONLY mode no camera is opened and no frame callback is set.
            if (VideoOutgoing.VIDEO_MODE == VideoOutgoing.Mode.REC_ONLY) {
            } else {
                Dlog.log(TAG, "KeepScreenOn : " + getKeepScreenOn());
                if (mCamera == null) {
                	Dlog.log(TAG, "mcamera is null : no front facing camera ");
                    // The front camera is not chosen here; it is selected later through the
                    // camera-id parameter.
                    mCamera = Camera.open();
                }
	            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (data == null) {
                            Dlog.logE(TAG, "data is null");
                        } else {
                        	if (mCaptureHigherFrames)
                        	{
	                        	// With mCount at 0..5, frames 0 and 3 are sent here, against only
	                        	// 0 and 5 in the other branch. At the 20 fps asked for in
	                        	// surfaceChanged, that is about 6.7 against 4 frames per second.
	                        	if ((mCount%3) == 0){
	                            	if ((!mPreparingToStop) && (!mPauseVideoOn)) {
		                                sendVideo(data);
		                            }
	                            }
                        	}
                        	else
                        	{
	                        	if (mCount%5 == 0){
	                            	if ((!mPreparingToStop) && (!mPauseVideoOn)) {
		                                sendVideo(data);
		                            }
	                            }
                        	}
	                        // Incremented even while paused or stopping, so the cadence carries on
	                        // through a pause.
	                        mCount++;
                        }
                    }
                });
	            // Errors are only logged; the camera is not reopened.
	            mCamera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int error, Camera camera) {
                        Dlog.logE(TAG, "setErrorCallback error : " + error);
                        if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                            Dlog.log(TAG, "errorCallback : CAMERA_ERROR_SERVER_DIED");
                        } else if (error == Camera.CAMERA_ERROR_UNKNOWN) {
                            Dlog.log(TAG, "errorCallback : CAMERA_ERROR_UNKNOWN");
                        } else {
                            Dlog.log(TAG, "errorCallback : UNKNOWN");
                        }
                    }
                });
            }
            } catch (Exception e_surf) {
            Dlog.logE(TAG, "surfaceCreated Exp:" + e_surf);
            Dlog.error(TAG, e_surf);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Dlog.log(TAG, "surfaceChanged() format:" + format + ", w:" + w + ", h:" + h + ")");
        try {
        	if(mCamera != null){
        	Camera.Parameters p;
            p = mCamera.getParameters();
	        Dlog.logE(TAG, "surfaceChanged *** CAMERA INFO B4 SET *******");
	        Dlog.log(TAG, "surfaceChanged PreviewFormat(b4):" + p.getPreviewFormat());
	        Dlog.log(TAG, "surfaceChanged PreviewFrameRate(b4):" + p.getPreviewFrameRate() );
	        Dlog.log(TAG, "surfaceChanged PreviewSize(b4) w x h:" + p.getPreviewSize().width + " x " +  p.getPreviewSize().height);
	        Dlog.log(TAG, "surfaceChanged zoom(b4):" + p.get("zoom"));
	        Dlog.log(TAG, "surfaceChanged camera-id(b4):" + p.get("camera-id"));

            // Zoom and camera-id are set through raw string keys rather than typed setters.
            p.set("zoom", 0);
            p.setPreviewFrameRate(20);

            // On Droid with SDK 7 or lower the camera keeps its default size; below SDK 7,
            // sendVideo then assumes 640x480.
            if (mDroidDevice && (AppDeviceInfo.SDK_RELEASE <= 7)) {
                //preview size is left unchanged on older Droid releases
            } else {
                p.setPreviewSize(mPreviewWidth, mPreviewHeight);
            }

            //select the front-facing camera
            if (AppDeviceInfo.IS_FRONT_CAMERA_SUPPORT && mFFCamera) {
                // Sent only when both conditions hold; otherwise camera-id keeps the value the
                // camera reported.
                p.set("camera-id", 2); 
            }

	        Dlog.logE(TAG, "surfaceChanged *** CAMERA INFO AFTER SET *******");
	        Dlog.log(TAG, "surfaceChanged PreviewFormat:" + p.getPreviewFormat());
	        Dlog.log(TAG, "surfaceChanged PreviewFrameRate:" + p.getPreviewFrameRate() );
	        // Read from p before setParameters, so these are the requested values unless the catch
	        // below replaces them with the camera's own.
	        mCapturePreviewWidth = p.getPreviewSize().width;
		    mCapturePreviewHeight = p.getPreviewSize().height;
	        Dlog.log(TAG, "surfaceChanged PreviewSize w x h:" + mCapturePreviewWidth + " x " +  mCapturePreviewHeight );
	        Dlog.log(TAG, "surfaceChanged zoom:" + p.get("zoom"));
	        Dlog.log(TAG, "surfaceChanged camera-id:" + p.get("camera-id"));

            // Parameters are applied before the display is attached; the preview itself starts
            // only through setPauseVideo(false), called by start(). Parameters the camera refuses
            // leave it at its own size and rate, which sendVideo then scales from.
            try {
                mCamera.setParameters(p);
            } catch (Exception e_param) {
                Dlog.logE(TAG, "surfaceChanged setParameters Exp:" + e_param);
                mCapturePreviewWidth = mCamera.getParameters().getPreviewSize().width;
                mCapturePreviewHeight = mCamera.getParameters().getPreviewSize().height;
            }

            // The display is attached only after the parameters, and any exception here falls to
            // the outer catch.
            mCamera.setPreviewDisplay(holder);

            Dlog.logE(TAG, "surfaceChanged mPauseVideo:" + mPauseVideoOn + ", mLocalVideo:" + mLocalVideoOn );

        	}
        	else{
        		Dlog.logE(TAG, "surfaceChanged mCamera is null");
        	}

        } catch (Exception e_surf) {
            Dlog.logE(TAG, "surfaceChanged Exp:" + e_surf);
            Dlog.error(TAG, e_surf);
        }
    }
      
    private void sendVideo(byte[] data) {
        try {
        	// Frames are dropped entirely until VideoCB reports the camera started.
        	if (VideoCB.isCameraStarted())
        	{
	            // Incremented before scaling, so it also counts frames whose scaling or sending
	            // later throws.
	            VideoCB.mSendingFrame++;
	            byte[] out_data = null;
	            if (mDroidDevice) {
	                if (AppDeviceInfo.SDK_RELEASE < 7) {
	                    // For example, 640x480 scaled to 176x144 gives a 38016-byte buffer.
	                    out_data = Scale(data, 640, 480, 176, 144);
	                } else {
	                    out_data = Scale(data, mCapturePreviewWidth, mCapturePreviewHeight, 176, 144); 
	                }

	                // The true flag goes with the scaled buffer; the non-Droid path passes the raw
	                // preview bytes with false.
	                mNativeVideo.sendCapturedFrame(out_data, out_data.length, true);
	            } else { //NON-droid
	                mNativeVideo.sendCapturedFrame(data, data.length, false);
	            }
        	}
        } catch (Exception e_send) {
            Dlog.logE(TAG, "sendVideo Exp:" + e_send);
            Dlog.error(TAG, e_send);
        }
    }

    public boolean start() {
        // Unpausing is the whole start: the flag clears at once, and startPreview runs later on
        // the handler thread.
        boolean start = setPauseVideo(false);
        return start;
    }

    public boolean stop() {
        Dlog.log(TAG, "stop");

        // Set before the callback is removed, so a frame already being delivered skips sendVideo.
        mPreparingToStop = true; //force sendVideo bypass
       
        try {
            if (mCamera != null) {
	        	Dlog.log(TAG, "stop->setPreviewCallback(null)");
                // The callback is cleared before stopPreview. The camera is not released here;
                // that happens in surfaceDestroyed.
                mCamera.setPreviewCallback(null);
                Dlog.log(TAG, "stop->stopPreview()");
                mCamera.stopPreview();
            }  else {
            	Dlog.log(TAG, "stop-> mCamera is null");
            }
            Dlog.log(TAG, "stop-> exit");
        } catch (Exception e_com) {
            Dlog.logE(TAG, "stop-> Exp:" + e_com);
            Dlog.error(TAG, e_com);
        }
        return true;
    }

    public boolean setLocalVideo(final boolean visibility) {
        Dlog.log(TAG, "setLocalVideo " + visibility);
        // The flag is only stored and logged; frame sending does not read it.
        mLocalVideoOn = visibility;
        if (mHandler == null){
        	Dlog.logE(TAG, "mHandler is null");
        	return false;
        }
        // Posting keeps the visibility change on the thread that built this object.
        mHandler.post(new Runnable() {
            public void run() {
            	if (mCamera == null)
            	{
            		if (visibility)
            		{
            			Dlog.log(TAG, "setLocalVideo mCamera is null, create surface");
            		}
            	}
            	if (mLlCapturedVideo != null)
            	{
		            if (visibility) {
		            	mLlCapturedVideo.setVisibility(View.VISIBLE);
		            } else {
		            	mLlCapturedVideo.setVisibility(View.GONE);
		            }
            	}
            	else
            	{
            		Dlog.logE(TAG, "setLocalVideo mLlCapturedVideo is null");
            	}
            }
        });
        return true;
    }

    public boolean setPauseVideo(final boolean enable) {
        Dlog.logE(TAG, "setPauseVideo " + enable);
        // Setting the flag before posting makes the frame callback stop sending at once, though
        // stopPreview runs later.
        mPauseVideoOn = enable;
        if (mHandler == null){
        	Dlog.logE(TAG, "mHandler is null");
        	return false;
        }
        mHandler.post(new Runnable() {
            public void run() {
                try {
                	if (mCamera == null){
                		if (enable)
                		{
                			Dlog.log(TAG, "setPauseVideo mCamera is null, create surface");
                		}
                	}
                	// With no camera yet or after surfaceDestroyed, only the flag takes effect.
                	if (mCamera != null) {
                		if (enable) {
                			mCamera.stopPreview();
                			Dlog.logE(TAG, "setPauseVideo  stopPreview()");
                		} else {
                			mCamera.startPreview();
                			Dlog.logE(TAG, "setPauseVideo  startPreview()");
                		}
                	}
                	else
                	{
                		Dlog.logE(TAG, "setPauseVideo mCamera is null");
                	}
                } catch (Exception e) {
                	Dlog.logE(TAG, "setPauseVideo Exp:" + e);
                    Dlog.error(TAG, e);
                }
            }
        });
        return true;
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Dlog.log(TAG, "surfaceDestoyed holder");
       
        try {
            if (mCamera != null) {
            	Dlog.log(TAG, "surfaceDestoyed setPreviewCallback(null)");
                // The callback is cleared first so no frame arrives while the camera is being
                // released.
                mCamera.setPreviewCallback(null);
                Dlog.log(TAG, "surfaceDestoyed stopPreview()");
                mCamera.stopPreview();
                Dlog.log(TAG, "surfaceDestoyed release()");
                mCamera.release();
                // Nulling lets the next surfaceCreated open a fresh camera.
                mCamera = null;
            }
            else
            {
            	Dlog.log(TAG, "mCamera is null");
            }
            Dlog.log(TAG, "release exit");
        } catch (Exception e_fin) {
            Dlog.logE(TAG, "release Exp:" + e_fin);
            Dlog.error(TAG, e_fin);
        }
        Dlog.log(TAG, "surfaceDestoyed holder exit");
    }

    // Downscales an NV21 preview frame into a planar YUV420 buffer
    private byte[] Scale(byte[] media_data, int pSourceByteWidth, int pSourceByteHeight, int pOutputByteWidth, int pOutByteHeight) {
        // Output is a Y plane of w*h bytes, then U, then V, each w*h/4. For 176x144 that is 25344
        // + 6336 + 6336 = 38016 bytes.
        int size = pOutputByteWidth * pOutByteHeight * 3 / 2;
        byte[] output = new byte[size];
        try {
            // If ScaleY throws, the catch below also skips ScaleUV, and the buffer is returned
            // with zeros where it was not filled.
            ScaleY(media_data, pSourceByteWidth, pSourceByteHeight, output, pOutputByteWidth, pOutByteHeight);
            ScaleUV(media_data, pSourceByteWidth, pSourceByteHeight, output, pOutputByteWidth, pOutByteHeight);
        } catch (Exception e)  {
            Dlog.error(TAG, e);
        }
        return output;
    }

    private void ScaleY(byte[] pArray, int pArrayWidth, int pArrayHeight, byte[] pMediaBuffer, int pOutputWidth, int pOutputHeight) throws Exception {
        // Nearest-neighbour sampling. For 640x480 to 176x144 the factors are 0.275 and 0.3, so
        // output (175,143) reads source (636,476), since 175/0.275 is 636.36 and 143/0.3 is
        // 476.67.
        double widthScaling = (double) pOutputWidth / pArrayWidth;
        double heightScaling = (double) pOutputHeight / pArrayHeight;
        int startx = 0, starty = 0;

        for (int j = 0; j < pOutputHeight; j++) {
            for (int i = 0; i < pOutputWidth; i++) {      
                startx = (int) (i / widthScaling);
                starty = (int) (j / heightScaling);
                // Needs pArray to hold at least pArrayWidth*pArrayHeight luma bytes.
                pMediaBuffer[i + j * pOutputWidth] = pArray[startx + starty * pArrayWidth];
            }
        }
    }

    private void ScaleUV(byte[] pArray, int pArrayWidth, int pArrayHeight, byte[] pMediaBuffer, int pOutputWidth, int pOutputHeight) {
        double widthScaling = (double) pOutputWidth / pArrayWidth;
        double heightScaling = (double) pOutputHeight / pArrayHeight;
        int startx = 0, starty = 0;
        // NV21 stores the whole Y plane first, then one interleaved V,U byte pair for each 2x2
        // pixel block.
        int offsetinput = pArrayWidth * pArrayHeight;
        int offsetout_u = pOutputWidth * pOutputHeight;
        // V starts after the U plane: 25344 * 5 / 4 = 31680 for 176x144.
        int offsetout_v = offsetout_u * 5 / 4;

        try  {
            for (int j = 0; j < pOutputHeight / 2; j++) {
                for (int i = 0; i < pOutputWidth / 2; i++) {
                    // The full-size factors also serve chroma, since both planes halve in each
                    // direction. From 640x480, chroma (87,71) reads source pair (316,236) of
                    // 320x240 pairs.
                    startx = (int) (i / widthScaling);
                    starty = (int) (j / heightScaling);
                    // The odd byte of each NV21 pair is U, which goes to the U plane.
                    pMediaBuffer[(i + j * pOutputWidth / 2 + offsetout_u)] = pArray[(startx + starty * pArrayWidth / 2) * 2 + offsetinput + 1];
                    // The even byte is V, which goes to the V plane.
                    pMediaBuffer[(i + j * pOutputWidth / 2 + offsetout_v)] = pArray[(startx + starty * pArrayWidth / 2) * 2 + offsetinput];
                }
            }
        } catch (Exception e) {
            Dlog.log(TAG, "ScaleUV Exp:" + e);
            Dlog.error(TAG, e);
        }
    }

}
