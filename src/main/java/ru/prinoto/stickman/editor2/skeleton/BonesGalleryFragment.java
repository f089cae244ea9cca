/*
 * Shows the scene's bone pictures as a list whose header button opens FingerPaint to draw a new
 * one. init must come after onCreate: it ties the tap listener to an EditView and refreshes the
 * adapter, so rows built afterwards carry that listener. Tapping a row's thumbnail grows a new
 * edge from the EditView's selected point and binds the picture to it. Long-tapping or choosing
 * Edit reopens the picture in FingerPaint, and Copy duplicates it through the scene. highlight
 * stores an id and sends it as a local broadcast, and each attached row shows or hides its marker
 * to match.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalivka.fingerpaint.R;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.widget2.popup.ActionItem;
import ru.prinoto.stickman.editor2.widget2.popup.QuickAction;

public class BonesGalleryFragment extends Fragment {

    private ListView mList;
    BonesAdapter mAdapter;
    private View mRoot;
    /**
     * Set by init; the tap listener works on this view's selected point and unit.
     */
    public EditView mEditView;
    private View.OnTouchListener mHandlerTouchListener;
    /**
     * Null until init; a row built while it is null keeps that null and ignores thumbnail taps.
     */
    private OnBoneListener mOnBoneListener;
    public static final String EXTRA_UPDATE_MARKER_ID = "id";
    public static final String ACTION_UPDATE_MARKER = "update_marker";
    /**
     * -1 means no row is highlighted; each new row compares its picture id with this value.
     */
    int mHighlightId = -1;

    private class BonesAdapter extends BaseAdapter {

        /**
         * A snapshot of the scene's pictures, refreshed only by update, so scene changes appear
         * after the next call.
         */
        private LinkedList<BonePicture> mBones = new LinkedList<BonePicture>();

        public void update() {
            mBones.clear();
            mBones.addAll(UnitDrawingScene.getInstance().getBonesPictures());
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mBones.size();
        }

        @Override
        public Object getItem(int i) {
            return mBones.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            BonePicture bone = (BonePicture) getItem(i);
            // Builds a new row on every call without reusing the recycled view; each row registers
            // its own marker receiver once attached.
            return new BonesElement(BonesGalleryFragment.this, bone, mOnBoneListener);
        }
    }

    public BonesGalleryFragment() {
    }

    public void update() {
        mAdapter.update();
    }

    /**
     * Keeps the id for rows built later and tells rows already on screen through a local
     * broadcast; getActivity is used, so the fragment must be attached.
     */
    public void highlight(int bone_id) {
        mHighlightId = bone_id;

        Intent i = new Intent(ACTION_UPDATE_MARKER);
        i.putExtra(EXTRA_UPDATE_MARKER_ID, bone_id);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // update and init both use the adapter, so they must be called after onCreate.
        mAdapter = new BonesAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and kept so onViewCreated can find the list inside it.
        mRoot = inflater.inflate(R.layout.bones_gallery, null);
        return mRoot;
    }

    public void init(EditView ev) {
        mEditView = ev;

        mHandlerTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, final MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                }
                return false;
            }
        };

        mOnBoneListener = new OnBoneListener() {
            @Override
            public void onBoneSelected(BonePicture bone) {
                EditPoint sel = mEditView.getSelectedPoint();

                // With no point selected nothing is added; a toast asks for a point and the vacant
                // points blink instead.
                if (sel == null) {
                    Toast.makeText(getActivity(), "Select a point to attach a picture", Toast.LENGTH_LONG).show();
                    final Runnable on = new Runnable() {
                        @Override
                        public void run() {
                            mEditView.toggleVacantPoints(true);
                        }
                    };
                    final Runnable off = new Runnable() {
                        @Override
                        public void run() {
                            mEditView.toggleVacantPoints(false);
                        }
                    };
                    // The handler posts to the current thread's looper: vacant points show at 0
                    // ms, hide at 200, show at 400 and hide at 600, two blinks that end hidden.
                    Handler h = new Handler();
                    h.postDelayed(on, 0);
                    h.postDelayed(off, 200);
                    h.postDelayed(on, 400);
                    h.postDelayed(off, 600);
                    return;
                }

                // create new edge attached to the selected point
                EditPoint point = mEditView.unit().addPointWithEdge(sel);
                // Asks the unit for the new point's upper edge, which then gets the default length
                // of 100 and the tapped picture's id.
                EditEdge edge = mEditView.unit().getUpperEdgeOf(point);

                edge.setLength(BonePicture.DEFAULT_LEN);
                edge.setPictureId(bone.mId);

                // Redraws the editor so the new edge and its picture appear.
                mEditView.invalidate();
            }
        };

        // Refreshing here makes the list rebuild its rows, and each rebuilt row captures the
        // listener just created.
        mAdapter.update();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mList = (ListView) mRoot.findViewById(R.id.bonesList);

        // The header button is inflated from its own layout with no parent, then tinted.
        final ImageButton add = (ImageButton) LayoutInflater.from(getActivity()).inflate(R.layout.colorful_img_btn, null);
        add.setBackgroundColor(Color.parseColor("#00b2ff"));
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), FingerPaint.class);
                Bundle xtrs = new Bundle();
                xtrs.putInt("edge_length", BonePicture.DEFAULT_LEN);
                // Sends the id the next BonePicture construction will receive; peeking does not
                // reserve it, so a picture built in between takes it first.
                xtrs.putInt("edge_id", BonePicture.nextId());
                // editBone sends an existing picture's data under this same "edge_bundle" key.
                i.putExtra("edge_bundle", xtrs);

                startActivity(i);
            }
        });
        // The header is added before setAdapter, an order older Android releases require, and it
        // takes list position 0 ahead of the adapter's rows.
        mList.addHeaderView(add);

        mList.setAdapter(mAdapter);
    }

    /**
     * A button carrying a BonePicture as its tag; its shadow builder shows that picture's full
     * bitmap while dragging.
     */
    public static class DragHandler extends Button {
        public DragHandler(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private class MyDragShadowBuilder extends View.DragShadowBuilder {

            // The drag shadow image, defined as a drawable thing
            private Drawable mShadow;

            // Constructor
            public MyDragShadowBuilder(View v) {

                // Store the View parameter passed to us
                super(v);

                // The view's tag must be a BonePicture with a bitmap; BonesElement sets its row's
                // picture on the drag handler.
                BonePicture item = (BonePicture) v.getTag();
                Bitmap bm = item.mBitmap;
                mShadow = new BitmapDrawable(v.getContext().getResources(), bm);
                mShadow.setBounds(0, 0, bm.getWidth(), bm.getHeight());
            }

            // Defines a callback that sends the drag shadow dimensions and touch point back to the system.
            @Override
            public void onProvideShadowMetrics(Point size, Point touch) {
                // The shadow takes the full size of the bone bitmap
                Rect rect = mShadow.getBounds();
                // Bounds start at 0,0, so right and bottom equal the bitmap's width and height.
                int width = rect.right;

                int height = rect.bottom;

                // Sets the size parameter's width and height values. These get back to the system
                // through the size parameter.
                size.set(width, height);

                // Sets the touch point's position to be in the middle of the drag shadow
                touch.set(width / 2, height / 2);
            }

            // Defines a callback that draws the drag shadow in a Canvas that was constructed
            // with the shadow size returned from onProvideShadowMetrics()
            @Override
            public void onDrawShadow(Canvas canvas) {

                // Draws the shadow drawable in the Canvas passed in from the system.
                mShadow.draw(canvas);
            }
        }
    }

    /**
     * One list row per picture, holding its thumbnail, a highlight marker, a more button and a
     * hidden drag handler.
     */
    public static class BonesElement extends RelativeLayout {
        ImageView mThumb;
        BonePicture mBone;
        View mHl;
        ImageButton mMore;
        DragHandler mDragHandler;
        BonesGalleryFragment mFrag;
        IntentFilter mFilter = new IntentFilter(ACTION_UPDATE_MARKER);

        public BonesElement(final BonesGalleryFragment hostFrag, final BonePicture bone, final OnBoneListener listener) {
            super(hostFrag.getActivity());
            mFrag = hostFrag;
            mBone = bone;

            // Inflates the row layout into this RelativeLayout, so the findViewById calls below
            // search the row's own children.
            LayoutInflater.from(hostFrag.getActivity()).inflate(R.layout.bones_gallery_elem2, this);
            mThumb = (ImageView) findViewById(R.id.item_view);
            mThumb.setImageBitmap(mBone.mThumb);
            mHl = findViewById(R.id.elem_highlight);
            // A row built after a highlight shows it too.
            mHl.setVisibility(bone.mId == hostFrag.mHighlightId ? View.VISIBLE : View.GONE);
            mThumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener may be null when the row was built before init.
                    if (listener != null) {
                        listener.onBoneSelected(mBone);
                    }
                }
            });

            mThumb.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    editBone();
                    // Returning true consumes the long press, so the plain tap handler does not
                    // also fire.
                    return true;
                }
            });

            mMore = (ImageButton) findViewById(R.id.bone_more);
            mMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMoreContextMenu();
                }
            });

            mDragHandler = (DragHandler) findViewById(R.id.drag_handler);
            mDragHandler.setTag(bone);
            // The drag handler is tagged with this row's picture but kept hidden.
            mDragHandler.setVisibility(View.GONE);
        }

        // Rows hear highlights while they are on the screen: a discarded row is let go.
        private BroadcastReceiver mMarkerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives -1, which no picture id equals, so every row then hides
                // its marker.
                int id = intent.getIntExtra(EXTRA_UPDATE_MARKER_ID, -1);
                if (id == mBone.mId) {
                    mHl.setVisibility(View.VISIBLE);
                } else {
                    mHl.setVisibility(View.GONE);
                }

            }
        };

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Registering on attach and unregistering on detach keeps each row subscribed only
            // while it is in a window.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMarkerReceiver, mFilter);
        }

        @Override
        protected void onDetachedFromWindow() {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMarkerReceiver);
            super.onDetachedFromWindow();
        }

        private void showMoreContextMenu() {

            QuickAction quickAction = new QuickAction(mFrag.getActivity());
            quickAction.setAnimStyle(4);
            // Items are told apart by action id (0 for Edit, 1 for Copy), not by their position.
            quickAction.addActionItem(new ActionItem(0, "Edit", null));
            quickAction.addActionItem(new ActionItem(1, "Copy", null));

            quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction source, int pos, int actionId) {


                    switch (actionId) {
                        case 0:
                            editBone();
                            break;
                        case 1:
                            // Copies the picture through the scene, then refreshes the list so the
                            // copy gets a row.
                            UnitDrawingScene.getInstance().copy(mBone.mId);
                            mFrag.update();
                            break;
                        default:
                            break;
                    }
                }
            });

            // The popup is anchored to the row's more button.
            quickAction.show(mMore);
        }

        private void editBone() {
            List<EditEdge> used = UnitDrawingScene.getInstance().getEdgesUsingPicture(mBone.mId);
            // Reuses the length of the first edge using this picture, or DEFAULT_LEN when none does.
            int len = (used.size() == 0) ? BonePicture.DEFAULT_LEN : used.get(0).getLength();

            // Packs the bitmap, padding, id and chosen length, which FingerPaint receives under
            // the same key the header button uses.
            Bundle xtrs = SkeletonActivity.packEdgeData(mBone.mBitmap, mBone.mXPad, mBone.mYPad, mBone.mId, len);
            Intent intent = new Intent(mFrag.getActivity(), FingerPaint.class);
            intent.putExtra("edge_bundle", xtrs);
            mFrag.startActivity(intent);
        }
    }

    /**
     * Callback a row fires when its thumbnail is tapped, passing that row's picture.
     */
    public interface OnBoneListener {
        public void onBoneSelected(BonePicture bone);
    }
}
