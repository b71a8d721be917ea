/*
 * Keeps every game bitmap in a public static field and decodes them from app resources. The two
 * load methods decode at most one still-null bitmap per call and return false until every bitmap
 * on their list is set, so they must be called repeatedly until they return true. Since the fields
 * are static and set fields are skipped, bitmaps already loaded by the shorter base list are not
 * decoded again by the full list. Static helpers decode a resource downsampled toward a requested
 * size and draw a bitmap into a rectangle.
 */
package de.lorletix.streetpilot;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

// Singleton to manage the images
// and doing some helper stuff

public class ResourceManager
{
	static final String _majorVers = "1.0";
	/**
	 * Created lazily by the first getInstance call; the bitmaps themselves live in static fields,
	 * not in this instance.
	 */
	static ResourceManager _instance = null;

	/**
	 * Null means not yet decoded; the load methods test each field for null to pick the next one
	 * to load.
	 */
	public static Bitmap _img_ground = null;
	public static Bitmap _img_ground_opt = null;

	public static Bitmap _img_street1a = null;
	public static Bitmap _img_street1b = null;

	public static Bitmap _img_street2a = null;
	public static Bitmap _img_street2b = null;
	public static Bitmap _img_street2c = null;
	public static Bitmap _img_street2d = null;

	public static Bitmap _img_street3a = null;
	/**
	 * Each of the 3a to 3d and 4 street pieces has four bitmaps, plain, go, go2 and neutral, and
	 * loadImageResources decodes them in that order.
	 */
	public static Bitmap _img_street3a_go = null;
	public static Bitmap _img_street3a_go2 = null;
	public static Bitmap _img_street3a_neutral = null;

	public static Bitmap _img_street3b = null;
	public static Bitmap _img_street3b_go = null;
	public static Bitmap _img_street3b_go2 = null;
	public static Bitmap _img_street3b_neutral = null;

	public static Bitmap _img_street3c = null;
	public static Bitmap _img_street3c_go = null;
	public static Bitmap _img_street3c_go2 = null;
	public static Bitmap _img_street3c_neutral = null;

	public static Bitmap _img_street3d = null;
	public static Bitmap _img_street3d_go = null;
	public static Bitmap _img_street3d_go2 = null;
	public static Bitmap _img_street3d_neutral = null;

  public static Bitmap _img_street4 = null;
  public static Bitmap _img_street4_go = null;
  public static Bitmap _img_street4_go2 = null;
  public static Bitmap _img_street4_neutral = null;

  /**
   * Symbol bitmap loaded by both lists; the numbered car bitmaps below are loaded only by
   * loadImageResources.
   */
  public static Bitmap _img_car = null;
	public static Bitmap _img_car1 = null;
	public static Bitmap _img_car2 = null;
	public static Bitmap _img_car3 = null;
	public static Bitmap _img_car4 = null;

	public static Bitmap _img_robo1 = null;
  public static Bitmap _img_robo2 = null;
  public static Bitmap _img_robo3 = null;
  public static Bitmap _img_robo4 = null;

	public static Bitmap _img_play = null;
	public static Bitmap _img_pause = null;
  public static Bitmap _img_reset = null;

  public static Bitmap _img_street_sym = null;
  public static Bitmap _img_lorletix = null;
  public static Bitmap _img_title = null;

	public static Bitmap _img_frame_act = null;
	public static Bitmap _img_frame_dact = null;

	public static Bitmap _img_marker_add = null;
	public static Bitmap _img_marker_del = null;
	public static Bitmap _img_arrow_down = null;


  private ResourceManager() {}

	public static ResourceManager getInstance()
	{
		if(_instance == null)
		{
			_instance = new ResourceManager();
		}

		return _instance;
	}

	// ---------------------------------------------------------------------------------------------

  public boolean loadBaseImageResources(Resources p_resources)
  {
    // Each block decodes one bitmap and returns false straight away, so the order of the blocks is
    // the load order and a call costs at most one decode. Starting from all null, the twelve
    // bitmaps here take twelve false calls, and the thirteenth call returns true. If
    // decodeResource yields null, the field stays null and the next call tries the same resource
    // again.
    if(_img_ground == null)
    {
      _img_ground = BitmapFactory.decodeResource(p_resources, R.drawable.ground_sphere);
      return false;
    }

    if(_img_ground_opt == null)
    {
      _img_ground_opt = BitmapFactory.decodeResource(p_resources, R.drawable.ground_sphere_opt);
      return false;
    }

    if(_img_play == null)
    {
      _img_play = BitmapFactory.decodeResource(p_resources, R.drawable.button_play_512);
      return false;
    }

    if(_img_pause == null)
    {
      _img_pause = BitmapFactory.decodeResource(p_resources, R.drawable.button_pause_512);
      return false;
    }

    if(_img_reset == null)
    {
      _img_reset = BitmapFactory.decodeResource(p_resources, R.drawable.dustbin);
      return false;
    }

    if(_img_car == null)
    {
      _img_car = BitmapFactory.decodeResource(p_resources, R.drawable.car_symbol_512);
      return false;
    }

    if(_img_street_sym == null)
    {
      _img_street_sym = BitmapFactory.decodeResource(p_resources, R.drawable.street_symbol_512);
      return false;
    }

    if(_img_frame_act == null)
    {
      _img_frame_act = BitmapFactory.decodeResource(p_resources, R.drawable.button_frame_green_512);
      return false;
    }

    if(_img_frame_dact == null)
    {
      _img_frame_dact = BitmapFactory.decodeResource(p_resources, R.drawable.button_frame_blue_512);
      return false;
    }

    if(_img_marker_add == null)
    {
      _img_marker_add = BitmapFactory.decodeResource(p_resources, R.drawable.marker_add_512);
      return false;
    }

    if(_img_marker_del == null)
    {
      _img_marker_del = BitmapFactory.decodeResource(p_resources, R.drawable.marker_delete_big_512);
      return false;
    }

    if(_img_arrow_down == null)
    {
      _img_arrow_down = BitmapFactory.decodeResource(p_resources, R.drawable.arrow_down);
      return false;
    }

    return true;
  }

  /**
   * Full list of 42 bitmaps, the base twelve plus 30 street piece and car bitmaps, loaded one per
   * call in the same way. After loadBaseImageResources has returned true, 30 more false calls
   * follow before this returns true; starting from all null it takes 43 calls.
   */
  public boolean loadImageResources(Resources p_resources)
  {
    if(_img_ground == null)
    {
      _img_ground = BitmapFactory.decodeResource(p_resources, R.drawable.ground_sphere);
      return false;
    }

    if(_img_ground_opt == null)
    {
      _img_ground_opt = BitmapFactory.decodeResource(p_resources, R.drawable.ground_sphere_opt);
      return false;
    }

    // The street pieces come next, grouped by piece number, followed by the four numbered cars;
    // none of these are on the base list.
    if(_img_street1a == null)
    {
      _img_street1a = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece1a_sphere);
      return false;
    }

    if(_img_street1b == null)
    {
      _img_street1b = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece1b_sphere);
      return false;
    }


    if(_img_street2a == null)
    {
      _img_street2a = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece2a_sphere);
      return false;
    }

    if(_img_street2b == null)
    {
      _img_street2b = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece2b_sphere);
      return false;
    }

    if(_img_street2c == null)
    {
      _img_street2c = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece2c_sphere);
      return false;
    }

    if(_img_street2d == null)
    {
      _img_street2d = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece2d_sphere);
      return false;
    }



    if(_img_street3a == null)
    {
      _img_street3a = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3a_sphere);
      return false;
    }

    if(_img_street3a_go == null)
    {
      _img_street3a_go = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3a_sphere_go);
      return false;
    }

    if(_img_street3a_go2 == null)
    {
      _img_street3a_go2 = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3a_sphere_go2);
      return false;
    }

    if(_img_street3a_neutral == null)
    {
      _img_street3a_neutral = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3a_sphere_neutral);
      return false;
    }



    if(_img_street3b == null)
    {
      _img_street3b = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3b_sphere);
      return false;
    }

    if(_img_street3b_go == null)
    {
      _img_street3b_go = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3b_sphere_go);
      return false;
    }

    if(_img_street3b_go2 == null)
    {
      _img_street3b_go2 = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3b_sphere_go2);
      return false;
    }

    if(_img_street3b_neutral == null)
    {
      _img_street3b_neutral = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3b_sphere_neutral);
      return false;
    }


    if(_img_street3c == null)
    {
      _img_street3c = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3c_sphere);
      return false;
    }

    if(_img_street3c_go == null)
    {
      _img_street3c_go = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3c_sphere_go);
      return false;
    }

    if(_img_street3c_go2 == null)
    {
      _img_street3c_go2 = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3c_sphere_go2);
      return false;
    }

    if(_img_street3c_neutral == null)
    {
      _img_street3c_neutral = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3c_sphere_neutral);
      return false;
    }


    if(_img_street3d == null)
    {
      _img_street3d = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3d_sphere);
      return false;
    }

    if(_img_street3d_go == null)
    {
      _img_street3d_go = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3d_sphere_go);
      return false;
    }

    if(_img_street3d_go2 == null)
    {
      _img_street3d_go2 = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3d_sphere_go2);
      return false;
    }

    if(_img_street3d_neutral == null)
    {
      _img_street3d_neutral = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece3d_sphere_neutral);
      return false;
    }


    if(_img_street4 == null)
    {
      _img_street4 = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece4_sphere);
      return false;
    }

    if(_img_street4_go == null)
    {
      _img_street4_go = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece4_sphere_go);
      return false;
    }

    if(_img_street4_go2 == null)
    {
      _img_street4_go2 = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece4_sphere_go2);
      return false;
    }

    if(_img_street4_neutral == null)
    {
      _img_street4_neutral = BitmapFactory.decodeResource(p_resources, R.drawable.streetpiece4_sphere_neutral);
      return false;
    }


    if(_img_car1 == null)
    {
      _img_car1 = BitmapFactory.decodeResource(p_resources, R.drawable.car1_sphere);
      return false;
    }

    if(_img_car2 == null)
    {
      _img_car2 = BitmapFactory.decodeResource(p_resources, R.drawable.car2_sphere);
      return false;
    }

    if(_img_car3 == null)
    {
      _img_car3 = BitmapFactory.decodeResource(p_resources, R.drawable.car3_sphere);
      return false;
    }

    if(_img_car4 == null)
    {
      _img_car4 = BitmapFactory.decodeResource(p_resources, R.drawable.car4_sphere);
      return false;
    }

    
    // Every field from here on is also on the base list, so these blocks are skipped when
    // loadBaseImageResources has already set them.
    if(_img_play == null)
    {
      _img_play = BitmapFactory.decodeResource(p_resources, R.drawable.button_play_512);
      return false;
    }
    
    if(_img_pause == null)
    {
      _img_pause = BitmapFactory.decodeResource(p_resources, R.drawable.button_pause_512);
      return false;
    }
    
    if(_img_reset == null)
    {
      _img_reset = BitmapFactory.decodeResource(p_resources, R.drawable.dustbin);
      return false;
    }
    
    if(_img_car == null)
    {
      _img_car = BitmapFactory.decodeResource(p_resources, R.drawable.car_symbol_512);
      return false;
    }

    if(_img_street_sym == null)
    {
      _img_street_sym = BitmapFactory.decodeResource(p_resources, R.drawable.street_symbol_512);
      return false;
    }

    if(_img_frame_act == null)
    {
      _img_frame_act = BitmapFactory.decodeResource(p_resources, R.drawable.button_frame_green_512);
      return false;
    }
    
    if(_img_frame_dact == null)
    {
      _img_frame_dact = BitmapFactory.decodeResource(p_resources, R.drawable.button_frame_blue_512);
      return false;
    }
    
    if(_img_marker_add == null)
    {
      _img_marker_add = BitmapFactory.decodeResource(p_resources, R.drawable.marker_add_512);
      return false;
    }

    if(_img_marker_del == null)
    {
      _img_marker_del = BitmapFactory.decodeResource(p_resources, R.drawable.marker_delete_big_512);
      return false;
    }

    if(_img_arrow_down == null)
    {
      _img_arrow_down = BitmapFactory.decodeResource(p_resources, R.drawable.arrow_down);
      return false;
    }

		return true;
	}

	// ---------------------------------------------------------------------------------------------

	// Bitmap stuff
	public static Bitmap getBitmap(Resources p_resources, int p_resID, Bitmap p_image, int p_reqWidth, int p_reqHeight)
	{
		// Returns the given bitmap if it is already set, otherwise a newly decoded one; Java
		// passes the reference by value, so a caller's field is only filled if the caller assigns
		// the returned bitmap.
		if(p_image == null)
		{
			p_image = decodeSampledBitmapFromResource(p_resources, p_resID, p_reqWidth, p_reqHeight);
		}

		return p_image;
	}

	/**
	 * Decodes in two passes: the first, with inJustDecodeBounds, fills only outWidth and outHeight
	 * without allocating pixels, and the second decodes with the computed inSampleSize.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources p_resources, int p_resID, int p_reqWidth, int p_reqHeight)
	{
		final BitmapFactory.Options t_options = new BitmapFactory.Options();

		t_options.inJustDecodeBounds = true;										// Read bitmap size
		BitmapFactory.decodeResource(p_resources, p_resID, t_options);

		// A zero or negative width or height skips both sampling and the final scaling, so the
		// resource decodes at full size.
		if(p_reqWidth > 0 && p_reqHeight > 0)
		{																				// Bitmap scale wished
			t_options.inSampleSize = calculateInSampleSize(t_options, p_reqWidth, p_reqHeight);
		}

		t_options.inJustDecodeBounds = false;
		final Bitmap t_image = BitmapFactory.decodeResource(p_resources, p_resID, t_options); // Read bitmap

		// After the second pass outWidth and outHeight hold the decoded size. Only a result that
		// is still larger in both dimensions is scaled to exactly the requested size, with
		// filtering off. A result that is larger in just one dimension, or smaller, is returned as
		// is.
		if(p_reqWidth > 0 && p_reqHeight > 0
           && t_options.outWidth > p_reqWidth
           && t_options.outHeight > p_reqHeight)
		{
			return Bitmap.createScaledBitmap(t_image, p_reqWidth, p_reqHeight, false);
		}
		else
		{
			return t_image;
		}
	}

	/**
	 * Returns a power of two, the largest that keeps both decoded dimensions above the request.
	 * For 1024x768 and a 300x300 request, the halves are 512 and 384; at 1 both exceed 300, so the
	 * value becomes 2, and at 2 the 256 no longer exceeds 300, giving 2 and a decode of about
	 * 512x384.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options p_options, int p_reqWidth, int p_reqHeight)
	{
		int t_sampleSize = 1;
        final int t_height = p_options.outHeight;
        final int t_width = p_options.outWidth;

        // The outer check needs only one dimension over the request, but the loop doubles only
        // while both halves are over it, so an image that is too big in just one dimension keeps a
        // sample size of 1.
        if(t_height > p_reqHeight || t_width > p_reqWidth)			// Check bigger image
        {
        	final int t_halfH = t_height / 2;
        	final int t_halfW = t_width / 2;

        	while((t_halfH / t_sampleSize) > p_reqHeight		// Check required size
        		  && (t_halfW / t_sampleSize) > p_reqWidth)
        	{
        		t_sampleSize *= 2;
        	}
        }

        return t_sampleSize;
	}

    /**
     * A bitmap whose size matches the rectangle is drawn at the rectangle's top left corner
     * without scaling; otherwise the whole bitmap, given by a null source rectangle, is stretched
     * into the rectangle.
     */
    public static void drawBitmap(Canvas p_canvas, Bitmap p_bitmap, Rect p_dstRect, Paint p_paint)
    {
		if(p_bitmap.getWidth() == (p_dstRect.right - p_dstRect.left)
		   && p_bitmap.getHeight() == (p_dstRect.bottom - p_dstRect.top))
		{
			p_canvas.drawBitmap(p_bitmap, p_dstRect.left, p_dstRect.top, p_paint);
		}
		else
		{
			p_canvas.drawBitmap(p_bitmap, null, p_dstRect, p_paint);
		}
	}
}
