package com.prisaro.api.hands.handrecognition;

import com.prisaro.api.math.Vector3D;
import com.prisaro.api.sensor.CoordinateConverter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Classifier of hands to three groups with {@link HandState}.
 *
 * Classification is based on solidity of the convex hull around the hand.
 */
public class HandRecognizer {

    static final Logger log = Logger.getLogger(HandRecognizer.class.getName());

    /**
     * Filled by doWork as x, y, width and height of the hand box, and only after the bounds checks
     * pass; a rejected frame leaves the previous rectangle.
     */
    int[] handRect = new int[4];

    /**
     * Width times height of the box; the scan loops are inclusive, so they visit (subWidth + 1) *
     * (subHeight + 1) pixels.
     */
    private int croppedImageSize;
    /**
     * Last decision from classifier.
     * The value is initialized on {@link HandState#HAND_UNKNOWN}.
     */
    HandState decision = HandState.HAND_UNKNOWN;

    /**
     * Recent hand status (for HandState and HandChangeState).
     * The value is initialized on {@link HandState#HAND_UNKNOWN}.
     */
    HandState status = HandState.HAND_UNKNOWN;

    /**
     * X-Y points representing convex hull around hand.
     * The value is the last calculated convex hull.
     */
    private ArrayList<Point> cHullPoints = new ArrayList<Point>();

    /**
     * Ratio of (number of pixels of hand / area of convex hull)
     * The value is the last calculated solidity.
     */
    private double solidity;

    /**
     * Ratio of (number of pixels of hand / area of bounding box)
     * The value is the last calculated proportion.
     */
    private double handProportion;


    /**
     * Row stride for indexing depthMap as x + y * 640; must match the 640 * 480 size checked in
     * getDecision.
     */
    final int imageWidth = 640;
    /**
     * Size of hand will map to this (x, y, z) box.
     */
    static final Vector3D bound = new Vector3D(120, -100, 0);

    /**
     * <p>Threshold for solidity above which is hand detected as closed.</p>
     * <p>The hand is not closed 1:1 so there has to be some threshold.</p>
     */
    final double solidityClosedThreshold = 0.90;

    /**
     * <p>Threshold for solidity below which is hand detected as opened.</p>
     * <p>The hand is not opened 1:1 so there has to be some threshold.</p>
     */
    final double solidityOpenedThreshold = 0.82;

    /**
     * Maximal distance between the current and the last hand position.
     * When the hand moves more, it is not classified.
     */
    private static final int MOVE_SPEED_THRESHOLD = 50;

    /**
     * Convertor between real and projective coordinates.
     */
    private CoordinateConverter cconverter;
    

    /**
     * Constructor of Hand state classifier.
     *
     * @param converter
     *        Kinect SimpleOpenNI converter. Converter must be the same as in
     *        the Kinect device.
     */
    public HandRecognizer(final CoordinateConverter converter) {
        this.cconverter = converter;
    }
    
    /**
     * Decision for input data.
     *
     * All parameters are in real coordinates.
     *
     * @param   depthMap
     *          Array of depth map points.
     * @param   hand
     *          Hand 3D position.
     * @param   lastHand
     *          Last hand position.
     * @return  Closed / Opened / Unknown
     */
    public HandState getDecision(final int[] depthMap, final Vector3D hand, final Vector3D lastHand) {
        // Both positions are in real coordinates; a jump over 50 returns before doWork, so
        // decision and the cached hull, solidity and rectangle keep their previous values.
        double diff = Vector3D.sub(hand, lastHand).size();
        /* when the hand moved too much, return the UNKNOWN state */
        if (diff > MOVE_SPEED_THRESHOLD) {
            return HandState.HAND_UNKNOWN;
        }
        /* got the hand, so check shape of hand */
        return getDecision(depthMap, hand);
    }

    /**
     * Decision for input data.
     *
     * Do not touch performance unless you really know what you are doing.
     *
     * @param   depthMap
     *          Array of depth map points. It must contain 640*480 points.
     * @param   hand
     *          Hand 3D position. Values are in real coordinates.
     *          Use {@link CoordinateConverter} if you have values only
     *          from OpenNI.
     * @return  Closed / Opened / Unknown
     */
    public HandState getDecision(final int[] depthMap, final Vector3D hand) {
        // doWork indexes with a fixed row width of 640 and bounds of 630 and 470, so only maps of
        // exactly this size are analysed.
        if (depthMap.length != 640 * 480) {
            log.log(Level.WARNING, "Depth map is not 640x480");
            this.decision = HandState.HAND_UNKNOWN;
            return HandState.HAND_UNKNOWN;
        }
        
        boolean ok = doWork(depthMap, hand);
        if (ok) {
            // The band between 0.82 and 0.90 gives UNKNOWN, so a solidity of 0.85 is neither
            // opened nor closed.
            if (solidity < solidityOpenedThreshold) {
                this.decision = HandState.HAND_OPENED;
            } else if (solidity > solidityClosedThreshold) {
                this.decision = HandState.HAND_CLOSED;
            } else {
                this.decision = HandState.HAND_UNKNOWN;
            }

            return this.decision;
        } else {
            log.log(Level.FINER, "Chyba v HandRecognizer.doWork()");
            this.decision = HandState.HAND_UNKNOWN;
            return HandState.HAND_UNKNOWN;
        }
    }

    /**
     * Decision for input data.
     *
     * All parameters are in real coordinates.
     *
     * @param   depthMap
     *          Array of depth map points.
     * @param   hand
     *          Hand 3D position.
     * @param   lastHand
     *          Last hand position.
     * @return  Just closing / Just opening / No change
     */
    public HandChangeState getDecisionChange(final int[] depthMap, final Vector3D hand, final Vector3D lastHand) {
        // A fast-moving hand reports no change and leaves status untouched, so the transition can
        // still fire on a later, steadier frame.
        double diff = Vector3D.sub(hand, lastHand).size();
        /* when the hand moved too much, return no change */
        if (diff > MOVE_SPEED_THRESHOLD) {
            return HandChangeState.HAND_NO_CHANGE;
        }
        /* got the hand, so check shape of hand */
        return getDecisionChange(depthMap, hand);
    }

    /**
     * Decision for input data.
     *
     * Do not touch performance unless you really know what you are doing.
     *
     * @param   depthMap
     *          Array of depth map points. It must contain 640*480 points.
     * @param   hand
     *          Hand 3D position. Values are in real coordinates.
     *          Use {@link CoordinateConverter} if you have values only
     *          from OpenNI.
     * @return  Just closing / Just opening / No change
     */
    public HandChangeState getDecisionChange(final int[] depthMap, final Vector3D hand) {
        // status is not touched here, so a wrong-sized frame never produces or cancels a
        // transition.
        if (depthMap.length != 640 * 480) {
            log.log(Level.WARNING, "Depth map is not 640x480");
            this.decision = HandState.HAND_UNKNOWN;
            return HandChangeState.HAND_NO_CHANGE;
        }

        boolean ok = doWork(depthMap, hand);
        if (ok) {
            if (solidity < solidityOpenedThreshold) {
                this.decision = HandState.HAND_OPENED;
            } else if (solidity > solidityClosedThreshold) {
                this.decision = HandState.HAND_CLOSED;
            } else {
                this.decision = HandState.HAND_UNKNOWN;
            }

            // status only ever becomes CLOSED or OPENED, never UNKNOWN again. Frames CLOSED,
            // UNKNOWN, CLOSED give JUST_CLOSING, NO_CHANGE, NO_CHANGE; because status starts
            // UNKNOWN, the first confident frame always fires.
            if ((decision == HandState.HAND_CLOSED) && (status != HandState.HAND_CLOSED)) {
                status = HandState.HAND_CLOSED;
                return HandChangeState.HAND_JUST_CLOSING;
            } else if ((decision == HandState.HAND_OPENED) && (status != HandState.HAND_OPENED)) {
                status = HandState.HAND_OPENED;
                return HandChangeState.HAND_JUST_OPENING;
            } else {
                return HandChangeState.HAND_NO_CHANGE;
            }
        } else {
            log.log(Level.FINER, "Chyba v HandRecognizer.doWork()");
            this.decision = HandState.HAND_UNKNOWN;
            return HandChangeState.HAND_NO_CHANGE;
        }
    }

    /**
     * Do all work of computing solidity of hand.
     *
     * @param   depthMap
     *          Array of depth map points. It must contain 640*480 points.
     * @param   hand
     *          Hand 3D position. Values are in real coordinates.
     *          Use {@link CoordinateConverter} if you have values only
     *          from OpenNI.
     * @return  OK of work
     */
    private boolean doWork(final int[] depthMap, final Vector3D hand) {

        // Any exception, from the converter or an out-of-range index into depthMap, ends as a
        // false result rather than propagating.
        try {
            // hmm, not very important check
            if (depthMap.length == 0) {
                return false;
            }

            // variables used in function
            Vector3D projectiveHand = cconverter.convertRealWorldToProjective(hand);
            // totally 3D points
            Vector3D leftUp = cconverter.convertRealWorldToProjective(Vector3D.sub(hand, bound));
            // bound has Z = 0 and a negative Y, so the box spans hand X − 120 to X + 120, and hand
            // Y + 100 for leftUp to Y − 100 for rightDown, all at the hand's depth.
            Vector3D rightDown = cconverter.convertRealWorldToProjective(Vector3D.add(hand, bound));
            // get only projective parts 
            int posX = (int) Math.round(leftUp.getX());
            int posY = (int) Math.round(leftUp.getY());
            // hand box is outside of the depth image
            if ((leftUp.getX() < 1) || (leftUp.getY() < 1)) {
                return false;
            }
            // Keeps the inclusive scan below column 640 and row 480 with a small margin for
            // rounding.
            if ((rightDown.getX() > 630) || (rightDown.getY() > 470)) {
                return false;
            }
            // If rightDown lies left of or above leftUp, the size is negative, the loops run zero
            // times and the point check below returns false.
            int subWidth = (int) Math.round(rightDown.getX() - leftUp.getX());
            int subHeight = (int) Math.round(rightDown.getY() - leftUp.getY());

            // prepare rectangle - do it here
            handRect[0] = posX;
            handRect[1] = posY;
            handRect[2] = subWidth;
            handRect[3] = subHeight;

            // prepare image - will be the cropped image size
            croppedImageSize = subWidth * subHeight;
            // only the hand points
            ArrayList<Point> handPoints = new ArrayList<Point>();
            // hand depth value
            int handZ = (int) Math.round(projectiveHand.getZ());    // depth of hand
            // collect points whose depth is close to the hand depth
            int zThres = 100;
            // Inclusive on both ends, and depthMap is read row-major.
            for (int x = posX; x <= posX + subWidth; x++) {
                for (int y = posY; y <= posY + subHeight; y++) {
                    int z = depthMap[x + (y * imageWidth)];
                    // Strict bounds on ints keep depths within ±99 of the hand; with handZ = 800
                    // only 701 to 899 pass.
                    if ((z > handZ - zThres) && (z < handZ + zThres)) {
                        handPoints.add(new Point(x, y));
                    }
                }
            }
            // check if the hand is not too small
            if (handPoints.size() < 3) {
                return false;
            }
            // compute convex hull around hand points
            cHullPoints = CHull.cHull(handPoints);
            // A hull of under three points has no area, so solidity would be meaningless.
            if (cHullPoints.size() < 3) {
                return false;
            }

            // compute proportion
            // numberOfHandPoints / convexHullArea
            // must be a fraction, not integer!!!
            this.solidity = handPoints.size() / CHull.getArea(cHullPoints);

            // get the proportion
            this.handProportion = (double) handPoints.size() / (croppedImageSize);

        } catch (Exception e) {
            // Logged at FINE only; callers just see UNKNOWN or NO_CHANGE.
            log.log(Level.FINE, "Uncaught exception", e);
            return false;
        }
        // Reached only after solidity and handProportion were both recomputed for this frame.
        return true;
    }

    /**
     * Gets proportion (number of hand pixels divided by cropped image)
     *
     * @return  Proportion
     */
    public double getHandProportion() {
        // Last successful value; failed frames do not reset it.
        return handProportion;
    }

    /**
     * Gets solidity (number of hand pixels divided by area of convex hull).
     *
     * @return  Solidity
     */
    public double getSolidity() {
        return solidity;
    }

    /**
     * <p>Gets the calculated convex hull around hand.</p>
     * <p>It contains X-Y points representing the hull.</p>
     *
     * @return  Convex hull pixels
     */
    public ArrayList<Point> getcHullPoints() {
        // Returns the field itself, not a copy, so the caller sees it replaced on the next
        // successful frame.
        return cHullPoints;
    }

    /**
     * <p>Get rectangle representing top-left point, width and height of hand
     * annotating the hand (for debugging actually).</p>
     *
     * @return Hand rectangle with top-left point, width and height
     */
    public int[] getHandRect() {
        // Returns the shared array, which later frames overwrite in place.
        return handRect;
    }
}
