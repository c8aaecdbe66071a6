/*
 * Holds the back, front and mask images of one piece together with its origin, scale, index,
 * resource id and asset base name. A set starts with no images; loadBackTexture, loadFrontTexture
 * and loadMaskTexture read PNG assets named after baseName. After that the buffer, pixel and size
 * getters read the loaded TextureImage fields. The release methods drop only the byte data and
 * leave pixels and sizes in place.
 */
package it.jaldator.puzzlelib.graphics;

import android.content.Context;
import android.graphics.PointF;

import java.nio.ByteBuffer;

public class TextureSet {
	
	public TextureImage backTexture;
	public TextureImage frontTexture;
	public TextureImage maskTexture;
	
	public PointF origin;		//Margine in alto a sinistra del pezzo
	public float scale;
	/**
	 * Set once in the constructor to the starting scale; setScale changes only scale, so
	 * getDefaultScale keeps returning the starting value.
	 */
	public float defaultScale;
	public int index;
	
	public int resourceId;
	public String baseName;

    public Context context;

    public boolean initialized = false;
	
	//Creo la classe del set di textures
	public static TextureSet create(Context context, String baseName, int resourceId,
			int index, PointF origin, float scale){
		return new TextureSet(context, baseName, resourceId, index, origin, scale);
	}
	
    /**
     * Leaves all three textures null. The origin is kept by reference, so later changes the caller
     * makes to that PointF are seen here.
     */
    public TextureSet(Context context, String baseName, int resourceId, int index,
                       PointF origin, float scale){
		
		//Inizializzo tutte le variabili
        this.context = context;
		initialized = false;
		
		//Inizializzo i dati	
		this.scale = scale;
		this.defaultScale = scale;
		
		//Inizializzo l'origine
		this.origin = origin;

		backTexture = null;
		frontTexture = null;
		maskTexture = null;
		
		//Altre informazioni
		this.index = index;
		
		this.resourceId = resourceId;
		this.baseName = baseName;
		
	}

    public ByteBuffer getBackBuffer(){
        if(backTexture == null)
            return null;
        return backTexture.data;

    }

	/**
	 * Unlike the buffer and pixel getters, this has no null check, so it throws
	 * NullPointerException until loadBackTexture has succeeded; the other width and height getters
	 * behave the same.
	 */
	public int getBackWidth(){
		return backTexture.width;
	}

    public int[] getBackPixels(){
        if(backTexture == null)
            return null;
        return backTexture.pixels;
    }

	public int getBackHeight(){
		return backTexture.height;
	}

	public ByteBuffer getFrontBuffer(){
        if(frontTexture == null)
            return null;
		return frontTexture.data;
	}

	public int getFrontWidth(){
		return frontTexture.width;
	}

    public int[] getFrontPixels(){
        if(frontTexture == null)
            return null;
        return frontTexture.pixels;
    }

	public int getFrontHeight(){
		return frontTexture.height;
	}
	
	public int getIndex(){
		return index;
	}

    public boolean loadBackTexture(){
        // The path comes from baseName, so "Piece3" gives Data/Textures/Piece3Back.png. The field
        // is overwritten even when the load yields null, which discards a texture loaded earlier.
        backTexture = TextureImage.loadFromAssets(String.format("Data/Textures/%sBack.png", baseName), context.getAssets());

        return backTexture != null;
    }

    public boolean loadFrontTexture(){
        frontTexture = TextureImage.loadFromAssets(String.format("Data/Textures/%sFront.png", baseName), context.getAssets());

        return frontTexture != null;
    }

    public boolean loadMaskTexture(){
        maskTexture = TextureImage.loadFromAssets(String.format("Data/Textures/%sMask.png", baseName), context.getAssets());

        return maskTexture != null;
    }

	public ByteBuffer getMaskBuffer(){
        if(maskTexture == null)
            return null;

		return maskTexture.data;
	}

	public int getMaskWidth(){
		return maskTexture.width;
	}

    public int[] getMaskPixels(){
        if(maskTexture == null)
            return null;
        return maskTexture.pixels;
    }

	public int getMaskHeight(){
		return maskTexture.height;
	}
	
	public PointF getOrigin(){
		return origin;
	}
	
	public float getDefaultScale(){
		return defaultScale;
	}
	
	public int getResourceId(){
		return resourceId;
	}

    public void releaseBackBuffer(){
        // Returns early when nothing is loaded or the data was already released. Otherwise clear
        // resets the buffer's position and limit, and the reference is dropped, so getBackBuffer
        // then returns null.
        if(getBackBuffer() == null)
            return;

        backTexture.data.clear();
        backTexture.data = null;
    }

    public void releaseFrontBuffer(){
        if(getFrontBuffer() == null)
            return;

        frontTexture.data.clear();
        frontTexture.data = null;
    }

    public void releaseMaskBuffer(){
        if(getMaskBuffer() == null)
            return;

        maskTexture.data.clear();
        maskTexture.data = null;
    }

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setOrigin(PointF origin) {
		this.origin = origin;
	}

}
