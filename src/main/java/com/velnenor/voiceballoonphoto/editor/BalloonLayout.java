package com.velnenor.voiceballoonphoto.editor;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.voiceballoonphoto.R;
import com.velnenor.voiceballoonphoto.common.Constants;
import com.velnenor.voiceballoonphoto.common.Logger;
import com.velnenor.voiceballoonphoto.common.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * function of Auto layout(random) for balloon.
 */
public class BalloonLayout {
	/**
	 * Y positions are picked from this many evenly spaced slots down the usable height.
	 */
	private static final int RANDOM_LAYOUT_PATERN = 100;
	private static final float SHADOW_RADIUS_0 = 0f;
	private static final float SHADOW_RADIUS_3 = 3f;
	private static final float SHADOW_DX_0 = 0f;
	private static final float SHADOW_DY_0 = 0f;

	/**
	 * Balloons Design.
	 *
	 */
	public enum BalloonDesign {
		/**
		 * All six resources use TEXT_LENGTH_NA, so every type accepts any text length, and
		 * getThresholdList returns only [-1].
		 */
		BALLOON_DESIGN_1(
				R.string.voice_photo_editor_theme_1_txt, 
				new BalloonDesignResource(
						R.drawable.voice_cam_voice_balloon_1_selector,
						R.color.editor_balloon_text_color_464b57,
						R.dimen.editor_balloon_text_size_18, 
						false,
						TextShadow.SHADOW_NA,
						R.dimen.editor_balloon_min_width_1,
						R.dimen.editor_balloon_max_width_1,
						R.dimen.editor_balloon_min_height_1,
						BalloonDesignResource.TEXT_LENGTH_NA),
				
			    new BalloonDesignResource(
			    		R.drawable.voice_cam_voice_balloon_2_selector,
			    		R.color.editor_balloon_text_color_ffffff,
			    		R.dimen.editor_balloon_text_size_18, 
			    		false,
			    		TextShadow.SHADOW_NA,
			    		R.dimen.editor_balloon_min_width_1,
			    		R.dimen.editor_balloon_max_width_1,
			    		R.dimen.editor_balloon_min_height_1,
			    		BalloonDesignResource.TEXT_LENGTH_NA),

			   new BalloonDesignResource(
			    		R.drawable.voice_cam_voice_balloon_3_selector,
			    		R.color.editor_balloon_text_color_ffffff,
			    		R.dimen.editor_balloon_text_size_18, 
			    		false,
			    		TextShadow.SHADOW_NA,
			    		R.dimen.editor_balloon_min_width_1,
			    		R.dimen.editor_balloon_max_width_1,
			    		R.dimen.editor_balloon_min_height_1,
			    		BalloonDesignResource.TEXT_LENGTH_NA),
					    
			   new BalloonDesignResource(
			    		R.drawable.voice_cam_voice_balloon_4_selector,
			    		R.color.editor_balloon_text_color_ffffff,
			    		R.dimen.editor_balloon_text_size_18, 
			    		false,
			    		TextShadow.SHADOW_NA,
			    		R.dimen.editor_balloon_min_width_1,
			    		R.dimen.editor_balloon_max_width_1,
			    		R.dimen.editor_balloon_min_height_1,
			    		BalloonDesignResource.TEXT_LENGTH_NA),
			    		
			   new BalloonDesignResource(
			    		R.drawable.voice_cam_voice_balloon_5_selector,
			    		R.color.editor_balloon_text_color_ffffff,
			    		R.dimen.editor_balloon_text_size_18, 
			    		false,
			    		TextShadow.SHADOW_NA,
			    		R.dimen.editor_balloon_min_width_1,
			    		R.dimen.editor_balloon_max_width_1,
			    		R.dimen.editor_balloon_min_height_1,
			    		BalloonDesignResource.TEXT_LENGTH_NA),
			    		
			   new BalloonDesignResource(
			    		R.drawable.voice_cam_voice_balloon_6_selector,
			    		R.color.editor_balloon_text_color_ffffff,
					    R.dimen.editor_balloon_text_size_18, 
					    false,
					    TextShadow.SHADOW_NA,
					    R.dimen.editor_balloon_min_width_1,
					    R.dimen.editor_balloon_max_width_1,
					    R.dimen.editor_balloon_min_height_1,
					    BalloonDesignResource.TEXT_LENGTH_NA)
			   
					    ),
		;

		//ResourceId for design name
		private int mNameResId;
		/**
		 * The position of a resource in this list is the balloon type index stored per word.
		 */
		private ArrayList<BalloonDesignResource> mResource = new ArrayList<BalloonDesignResource>();
		/**
		 * Holds one shuffled queue of type indexes per entry of getThresholdList, at the same
		 * index. While it is empty, the design counts as not initialized.
		 */
		private ArrayList<ArrayList<Integer>> mTypeList = new ArrayList<ArrayList<Integer>>();
		
		
		private BalloonDesign(int nameResId, BalloonDesignResource... resType) {
			mNameResId = nameResId;
			for (BalloonDesignResource res : resType) {
				mResource.add(res);
			}
		}

		/**.
		 * get design name from string
		 * @param context context
		 * @return name
		 */
		public String getDesignName(Context context) {
			return context.getResources().getString(mNameResId);
		}

		/**.
		 * get BalloonDesignResource instance
		 * @param balloonTypeIndex balloonTypeIndex
		 * @return BalloonDesignResource
		 */
		public BalloonDesignResource getBalloonDesignResource(int balloonTypeIndex) {
			return mResource.get(balloonTypeIndex);
		}

		/**.
		 * get array list of balloon index that is enable to set
		 * @return array list of balloon index
		 */
		public ArrayList<Integer> getValidBalloonType(Context context, int textLength) {
			ArrayList<Integer> types = new ArrayList<Integer>();
			for (int i = 0; i < mResource.size(); i++) {
				if(mResource.get(i).isValidDesign(context, textLength)) {
					types.add(i);
				}
			}
			return types;
		}
		
		/**.
		 * get array list of threshold
		 * @return array list of length
		 */
		public ArrayList<Integer> getThresholdList(Context context) {
			// Builds the distinct finite maximum lengths in ascending order, with -1 appended last
			// if any resource is unlimited. For example, maxima 10, 5, -1, 10 give [5, 10, -1].
			ArrayList<Integer> list = new ArrayList<Integer>();
			boolean lengthNa = false;
			for (BalloonDesignResource res : mResource) {
				int current = res.getTextLengthMax(context);
				if (current == BalloonDesignResource.TEXT_LENGTH_NA) {
					lengthNa = true;
				} else if (list.size() == 0) {
					list.add(current);
				} else if (!list.contains(current)) {
					// A new value goes at the end if it is the largest so far, and otherwise
					// before the first larger entry, which keeps the list sorted.
					if (current > list.get(list.size() - 1)) {
						list.add(current);
					} else {
						for(int i = 0 ; i < list.size() ; i++) {
							if (current < list.get(i)) {
								list.add(i, current);
								break;
							}
						}
					}
				}
			}
			if (lengthNa) {
				list.add(BalloonDesignResource.TEXT_LENGTH_NA);
			}
			return list;
		}
		
		/**
		 * When application life cycle start, execute this method.
		 */
		public static void initialize() {
			// Enum instances live for the whole process, so the queues must be reset here to
			// reshuffle on the next layout.
			for (BalloonDesign design : BalloonDesign.values()) {
				design.mTypeList = new ArrayList<ArrayList<Integer>>();
			}
		}
		
		/**
		 * return true if it is initialized.
		 * @return boolean
		 */
		public boolean isInitialized() {
			return mTypeList.size() > 0;
		}

		/**
		 * TypeList Getter
		 * @return TypeList
		 */
		public ArrayList<Integer> getTypeList(int index) {
			return mTypeList.get(index); 
		}
		/**
		 * TypeList remove TypeList.get(0)
		 */
		public void removeFirstType(int index) {
			ArrayList<Integer> list = mTypeList.get(index);
			list.remove(0);
		}
		
		/**
		 * TypeList Setter
		 * @param listBalloonType listBalloonType
		 */
		public void setShuffledType(int index, ArrayList<Integer> listBalloonType) {
			// Replaces the queue at index, or appends it when index equals the current size. An
			// index beyond the size throws.
			if (mTypeList.size() > index) {
				mTypeList.remove(index);
			}
			mTypeList.add(index, listBalloonType);
		}
		
        /**
         * index is the enum ordinal.
         */
        public static BalloonDesign getBalloonDesign(int index) {
			return BalloonDesign.values()[index];
        }

		
	}

	/**
	 * Balloons Design Resource value.
	 *
	 */
	public static class BalloonDesignResource {
		private static final int TEXT_LENGTH_NA = -1;

		private int mBallonResId;
		private int mColorResId;
		private int mTextSizeDim;
		private int mMinWidthDim;
		private int mMaxWidthDim;
		private int mMinHeightDim;
		private int mTextLengthMaxInt;
		private TextShadow mTextShadow;
		private boolean mIsBold;
		
		/**
		 * uses the same dimension for minimum and maximum width.
		 */
		BalloonDesignResource(int ballonResId, int textColorId, int textSizeDim, boolean isBold, TextShadow shadow,
				int widthDim, int heightDim, int textLengthMaxInt) {
			this(ballonResId, textColorId, textSizeDim, isBold, shadow, widthDim, widthDim, heightDim, textLengthMaxInt);
		}

		/**
		 * The two width dimensions, the height dimension and the length value are resource ids.
		 * The length is passed as TEXT_LENGTH_NA when there is no limit.
		 */
		BalloonDesignResource(int ballonResId, int textColorId, int textSizeDim, boolean isBold, TextShadow shadow,
				int minWidthDim, int maxWidthDim, int minHeightDim,  int textLengthMaxInt) {
			mBallonResId = ballonResId;
			mColorResId = textColorId;
			mTextSizeDim = textSizeDim;
			mMinWidthDim = minWidthDim;
			mMaxWidthDim = maxWidthDim;
			mMinHeightDim = minHeightDim;
			mTextLengthMaxInt = textLengthMaxInt;
			mIsBold = isBold;
			mTextShadow = shadow;
		}
		
		/**
		 * getter of background resource id of balloon image
		 * @return background resources id.
		 */
		public int getBalloonResourceId() {
			return mBallonResId;
		}
		
		/**
		 * getter of TextColor
		 * @param context
		 * @return TextColor int.
		 */
		public int getTextColor(Context context) {
			return context.getResources().getColor(mColorResId);
		}
		/**
		 * getter of TextSize
		 * @param context
		 * @return text size in pixels
		 */
		public float getTextSize(Context context) {
			return context.getResources().getDimension(mTextSizeDim);
		}
		
		/**
		 * getter of minimum view width
		 * @param context
		 * @return minimum view width
		 */
		public int getMinWidth(Context context) {
			return context.getResources().getDimensionPixelSize(mMinWidthDim);
		}
		
		/**
		 * getter of maximum view width
		 * @param context
		 * @return maximum view width
		 */
		public int getMaxWidth(Context context) {
			return context.getResources().getDimensionPixelSize(mMaxWidthDim);
		}
		
		/**
		 * getter of minimum view height
		 * @param context
		 * @return minimum view height
		 */
		public int getMinHeight(Context context) {
			return context.getResources().getDimensionPixelSize(mMinHeightDim);
		}
		
		public boolean isBold() {
			return mIsBold;
		}
		
		/**
		 * getter of text shadow
		 * @return text shadow
		 */
		public TextShadow getTextShadow() {
			return mTextShadow;
		}
		
		/**
		 * getter of maximum length of text 
		 * @return -1: no limit
		 */
		public int getTextLengthMax(Context context) {
			// mTextLengthMaxInt is an integer resource id unless it equals TEXT_LENGTH_NA.
			return (mTextLengthMaxInt == TEXT_LENGTH_NA) ? TEXT_LENGTH_NA : context.getResources().getInteger(mTextLengthMaxInt);
		}
		
		/**
		 * check if this view size is expandable.
		 * @return true if this view size is expandable. 
		 */
		public boolean isExpandable(Context context) {
			return (mTextLengthMaxInt == TEXT_LENGTH_NA);
		}

		/**
		 * check if this balloon is valid for this text length.
		 * @param textLength length of the text
		 * @return true if this balloon is available for this text
		 */
		public boolean isValidDesign(Context context, int textLength) {
			int maxLength = getTextLengthMax(context);
			// && binds tighter than ||. A design is valid when it is unlimited, or when textLength
			// is not -1 and is at most the maximum.
			return (maxLength == TEXT_LENGTH_NA) || (textLength != TEXT_LENGTH_NA) && (textLength <= maxLength);
		}
		
	}
	
	/**
	 * Balloons DropShadow for text
	 *
	 */
	public enum TextShadow {
		//balloon design do not have shadow for text (default behavior)
		SHADOW_NA(SHADOW_RADIUS_0,
				SHADOW_DX_0,
				SHADOW_DY_0,
				R.color.editor_balloon_text_color_000000
		),
		
		SHADOW_THEME3(SHADOW_RADIUS_3,
				SHADOW_DX_0,
				SHADOW_DY_0,
				R.color.editor_balloon_text_color_000000
		),
		;
		
		private float mRadius;
		private float mDx;
		private float mDy;
		private int mColor;
		
		TextShadow(float Radius, float Dx, float Dy, int Color) {
			mColor = Color;
			mDx = Dx;
			mDy = Dy;
			mRadius = Radius;
		}
		
		/**
		 * 
		 * @return shadow radius
		 */
		public float getRadius() {
			return mRadius;
		}
		
		/**
		 * 
		 * @return shadow position x
		 */
		public float getDx() {
			return mDx;
		}
		
		/**
		 * 
		 * @return shadow position y
		 */
		public float getDy() {
			return mDy;
		}
		
		/**
		 * 
		 * @param context
		 * @return shadow color
		 */
		public int getColor(Context context) {
			return context.getResources().getColor(mColor);
		}
	}
	
	/**
	 * set and initialize position of each word
	 * This method have to call only when new data come.
	 * @param context context
	 * @param wordData
	 */
	protected static ArrayList<WordData> setAutoLayout(Context context, ArrayList<WordData> wordData, BalloonDesign design) {
		// Mutates wordData. Words beyond the last 20 are removed from the front, so 25 words lose
		// their first 5.
		ArrayList<WordData> ret = new ArrayList<WordData>();
		int dataCount = wordData.size();
		if (dataCount > 0) {
			int dataOffset = 0;
			//keep only the latest 20 words
			if (Constants.BALLOON_NUMBER_MAX_ON_EDITOR < dataCount) {
				dataOffset = dataCount - Constants.BALLOON_NUMBER_MAX_ON_EDITOR;
				for (int i = 0; i < dataOffset; i++) {
					wordData.remove(0);
				}
			}
			
			int actualDataCount = dataCount - dataOffset;
			//display size and balloon margin conditions
			int divDisplayWidth = Utils.getDisplaySize(context, false).x
					- context.getResources().getDimensionPixelSize(
							R.dimen.editor_margin_right)
					- context.getResources().getDimensionPixelSize(
							R.dimen.editor_margin_left);
			// Horizontal step between balloons. For example, a usable width of 1000 px, 10 words
			// and an offset of 2 give 1000 / 12 = 83 px.
			int xMargin = divDisplayWidth
					/ (actualDataCount + context
							.getResources()
							.getInteger(
									R.integer.editor_balloon_layout_count_offset));
			// The first balloon sits one step in from the left margin.
			int firstBalloonPosX = context.getResources()
					.getDimensionPixelSize(R.dimen.editor_margin_left)
					+ xMargin;
			int firstBalloonPosY = context.getResources()
					.getDimensionPixelSize(R.dimen.editor_margin_top);
			int divDisplayHeight = Utils.getDisplaySize(context, false).y
					- context.getResources()
							.getDimensionPixelSize(
									R.dimen.editor_balloon_margin_bottom)
					- firstBalloonPosY;
			ArrayList<Integer> listOfPosY = createRandomY(actualDataCount,
					divDisplayHeight);
			// Called after trimming, so this list has the same length and order as the words that
			// remain.
			ArrayList<Integer> listOfBalloonTypeIndex = getShuffledBalloonType(
					context, wordData, design);
			
			Logger.d("layout " + firstBalloonPosX + ", " + firstBalloonPosY
					+ " to " + xMargin * actualDataCount + ", "
					+ divDisplayHeight);
			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < actualDataCount; i++) {
				FrameLayout balloon = (FrameLayout) inflater.inflate(
						R.layout.editable_balloon, null);
				WordData wd = wordData.get(i);
				wd.setAutoLayout(design, listOfBalloonTypeIndex.get(i),
						firstBalloonPosX + xMargin * i, firstBalloonPosY
								+ listOfPosY.get(i), balloon);

				setTextView(context, wd, design);
				setLayout(wd);

				ret.add(wd);
			}
		}
		return ret;
	} 

	/**
	 * called on design changed.
	 * @param context context
	 * @param wordData wordData
	 * @param design design
	 */
	public static void onDesignChanged(Context context,
			ArrayList<WordData> wordData, BalloonDesign design) {
		// A type of -1 on the first word is taken to mean this design has never been assigned, and
		// all words then get types. wordData must not be empty.
		if (wordData.get(0).getBalloonType(design) == WordData.BALLOON_TYPE_NA) {
			ArrayList<Integer> listOfBalloonTypeIndex = getShuffledBalloonType(
					context, wordData, design);
			for (int i = 0; i < wordData.size(); i++) {
				wordData.get(i).setBalloonType(design, listOfBalloonTypeIndex.get(i));
			}
		}
		
		for (int i = 0; i < wordData.size(); i++) {
			updateTextDesign(context, wordData.get(i), design, true);
		}
	}
	
	/**
	 * update text and design for this balloon type and layout
	 * @param context context
	 * @param wordData wordData
	 * @param design design
	 * @param isDesignChanged isDesignChanged
	 */
	public static void updateTextDesign(Context context, WordData wordData, BalloonDesign design, boolean isDesignChanged) {
		// A word keeps its current type while that type still fits its length. Otherwise a new
		// type is drawn from the queue for the matching threshold.
		BalloonDesignResource res = design.getBalloonDesignResource(wordData.getBalloonType(design));
		//update type if necessary
		if (res.isValidDesign(context, wordData.getWord().length())) {
			//if model type can accept text, just update.
			if (!isDesignChanged) {
				wordData.getTextView().setText(wordData.getWord());
			} else {
				setTextView(context, wordData, design);
			}
		}
		else {
			//update balloon type
			ArrayList<Integer> thresholdList = design.getThresholdList(context);
			int newType = getFirstTypeOfShuffledBalloon(context, wordData.getWord(), thresholdList, design);
			wordData.setBalloonType(design, newType);
			
			//update view and layout
			setTextView(context, wordData, design);
		}
		
		//force update for textview.
		forceUpdateLayout(wordData);
	}
	
	/**
	 * method for set View information to each text views.<br>
	 * 
	 * @param context    context
	 * @param wordData   wordData
	 * @param design     design
	 */
	private static void setTextView(Context context, WordData wordData, BalloonDesign design) {
		TextView textview = wordData.getTextView();

		BalloonDesignResource res = design.getBalloonDesignResource(wordData.getBalloonType(design));

		//set color to textview
		textview.setTextColor(res.getTextColor(context));
		//set bubble image to textview
		textview.setBackgroundResource(res.getBalloonResourceId());

		textview.setText(wordData.getWord());
		
		//set text size to textview
		textview.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, res.getTextSize(context));
		if (res.isBold()) {
			textview.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		} else {
			textview.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}
		TextShadow shadow = res.getTextShadow(); 
		if (shadow != null) {
			textview.setShadowLayer(shadow.getRadius(), shadow.getDx(), shadow.getDy(), shadow.getColor(context));
		}
		
		
		// Expandable balloons, which have no length limit, get their own maximum line count.
		int maxLine = (res.isExpandable(context))
						? context.getResources().getInteger(R.integer.editor_balloon_max_line_for_expandable)
						: context.getResources().getInteger(R.integer.editor_balloon_max_line_for_unexpandable);  

		textview.setMaxLines(maxLine);
		textview.setMinWidth(res.getMinWidth(context));
		textview.setMaxWidth(res.getMaxWidth(context));
		textview.setMinHeight(res.getMinHeight(context));
	}
	
	public static void setLayout(WordData wordData) {
		wordData.getBalloon().setX(wordData.getPosX());
		wordData.getBalloon().setY(wordData.getPosY());

		forceUpdateLayout(wordData);
	}

	private static void forceUpdateLayout(WordData wordData) {
		// Both calls are needed: requestLayout applies the size changes, and invalidate redraws
		// the content.
		wordData.getBalloon().requestLayout();
		wordData.getBalloon().invalidate();
	}
	/**
	 * method for create random y position list.<br>
	 * 
	 * @param size           size of list
	 * @param displayHeight  display height
	 * @return ArrayList<Integer>
	 */
	private static ArrayList<Integer> createRandomY(int size, int displayHeight) {
		ArrayList<Integer> listOfPosY = new ArrayList<Integer>();
		Random r = new Random();
		// Integer division. A height of 1500 gives 15 px blocks and offsets 0 to 1485. A height
		// under 100 puts every balloon at offset 0.
		int yBlock = displayHeight / RANDOM_LAYOUT_PATERN;
		for (int i = 0; i < size; i++) {
			int rand = r.nextInt(RANDOM_LAYOUT_PATERN);
			listOfPosY.add(rand * yBlock);
		}
		return listOfPosY;
	}
	
	/**
	 * method for create random balloontype list. just shuffled.<br>
	 * @param context context
	 * @param wordData wordData
	 * @param design design
	 * @return balloon type index for each word
	 */
	private static ArrayList<Integer> getShuffledBalloonType(Context context, ArrayList<WordData> wordData, BalloonDesign design) {
		ArrayList<Integer> thresholdList = design.getThresholdList(context);
		ArrayList<Integer> listOfBalloonType = new ArrayList<Integer>();
		
		// Queues are built only once per initialize(). Later calls reuse and consume them.
		if (!design.isInitialized()) {
			for(int i = 0 ; i < thresholdList.size() ; i++) {
				design.setShuffledType(i, ShuffleBalloonType(context, design, thresholdList.get(i)));
			}
		}
		for (WordData word : wordData) {
			listOfBalloonType.add(getFirstTypeOfShuffledBalloon(context, word.getWord(), thresholdList, design));
		}
		return listOfBalloonType;
	}
	
	private static int getFirstTypeOfShuffledBalloon(Context context, String word, ArrayList<Integer> thresholdList, BalloonDesign design) {
		int type = 0;
		for(int i = 0 ; i < thresholdList.size(); i++) {
			// Uses the first threshold that is at least the word length, or -1 (unlimited, always
			// last). Thresholds [5, 10, -1] with a word of length 7 pick index 1. If nothing
			// matches, the type stays 0.
			if (thresholdList.get(i) >= word.length() || thresholdList.get(i) == BalloonDesignResource.TEXT_LENGTH_NA) {
				type = consumeFirstType(context, design, i, thresholdList.get(i));
				break;
			}
		}
		return type;
	}
	
	private static int consumeFirstType(Context context, BalloonDesign design, int index, int threshold){
		// Takes the head of the queue and refills it with a new shuffle once it is empty, so each
		// valid type appears once per cycle. The refill is never empty, because the resource that
		// defined the threshold always accepts it.
		int ret = design.getTypeList(index).get(0);
		design.removeFirstType(index);
		//regenerate if it is end of list
		if (design.getTypeList(index).size() == 0) {
			design.setShuffledType(index, ShuffleBalloonType(context, design, threshold));
		}
		return ret;
	}
	
	private static ArrayList<Integer> ShuffleBalloonType(Context context, BalloonDesign design, int textLength) {
		// The threshold is used as the text length, so this keeps the types that accept every text
		// up to that length.
		ArrayList<Integer> shuffleList = design.getValidBalloonType(context, textLength);
		Collections.shuffle(shuffleList);
		return shuffleList;
	}
}
