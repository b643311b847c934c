package com.prisaro.api.skeleton;

import com.prisaro.api.math.Vector3D;

import java.util.ArrayList;

import org.OpenNI.Point3D;

/**
 * Skeleton
 * Represents a state of a skeleton. (views points in 3d space representing individual joints)
 * 
 */
public class Skeleton {

    /**
     * Indexed by native joint id. Sizing assumes the last Joint constant has the highest native
     * value.
     */
    private final Vector3D[] joints; //vector[index = jointId]
    private double[] jointConfs;    //confidences[index = jointId]
    private boolean[] jointActive;  //active[index = jointId]

    /**
     * Create a skeleton with all joint positions at the origin
     */
    public Skeleton() {
        Joint[] js = Joint.values();
        int lastVal = js[js.length - 1].toNative();
        joints = new Vector3D[lastVal + 1];
        jointConfs = new double[lastVal + 1];
        jointActive = new boolean[lastVal + 1];
        // Slot 0 is left null. Every other index up to the highest id gets a vector, and clone
        // skips only the null slots.
        for (int i = 1; i < joints.length; i++) {
            joints[i] = new Vector3D(0, 0, 0);

        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Skeleton:\n");
        for (Joint j : Joint.values()) {
            sb.append("Joint ").append(j.name());

            if (jointActive[j.toNative()]) {
                sb.append("*"); //star represent active points
            }
            sb.append(": ").append(joints[j.toNative()].toString()).
                    append(" (").append(jointConfs[j.toNative()]).append(")").append("\n");
        }
        sb.append("* active joints");
        return sb.toString();
    }

    /**
     * Update the coordinates, active status of one joint
     * @param j
     * @param p    new position of the joint
     * @param confidence    confidence of this information
     * @param isActive
     */
    protected synchronized void updateJoint(Joint j, Point3D p, float confidence, boolean isActive) {
        // Writes into the Vector3D already stored rather than replacing it, so objects handed out
        // by getJoint stay the same object.
        joints[j.toNative()].setVector(p.getX(), p.getY(), p.getZ());
        jointConfs[j.toNative()] = confidence;
        jointActive[j.toNative()] = isActive;
    }

    /**
     * Get a coordinate of one joint
     * @param j joint
     * @return Vector3D representing the coordinate
     */
    public synchronized Vector3D getJoint(Joint j) {
        // Returns the stored object, not a copy. It keeps changing with later updates, so use
        // clone() for a fixed snapshot.
        return joints[j.toNative()];
    }

    /**
     * 
     * @param j joint
     * @return true = joint is active, false = no info e.g. for RIGHT_FINGERIP
     */
    public synchronized boolean isActiveJoint(Joint j) {
        return jointActive[j.toNative()];
    }

    /**
     * 
     * @return returns an array of active joints
     */
    public synchronized Joint[] getActiveJoints() {
        ArrayList<Joint> js = new ArrayList<Joint>();
        for (Joint j : Joint.values()) {
            if (jointActive[j.toNative()]) {
                js.add(j);
            }
        }
        // Joint declaration order. If no joint is active, the array is empty.
        return js.toArray(new Joint[0]);
    }

    /**
     * 
     * @param j joint
     * @return confidence of the information of this position
     */
    public synchronized double getJointConfidence(Joint j) {
        return jointConfs[j.toNative()];
    }

    @Override
    public synchronized Skeleton clone() {
        // A fresh Skeleton has arrays of the same length, so the indices line up one to one.
        Skeleton s = new Skeleton();
        for (int i = 0; i < joints.length; i++) {
            if (joints[i] != null) {
                s.joints[i].setVector(joints[i].getX(), joints[i].getY(), joints[i].getZ());
                s.jointConfs[i] = jointConfs[i];
                s.jointActive[i] = jointActive[i];
            }
        }
        return s;
    }
}
