package com.prisaro.api.sensor;

import java.util.EnumSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.OpenNI.CodecID;
import org.OpenNI.ProductionNode;
import org.OpenNI.RecordMedium;
import org.OpenNI.Recorder;
import org.OpenNI.StatusException;

/**
 * Records data from the tracking sensor production nodes to a file
 *
 */
public class DataRecorder {

    private static final Logger logger = Logger.getLogger(DataRecorder.class.getName());

    //recorder object
    private Recorder recorder;

    /**
     * Maps each sensor node to its initialized production node. A node missing from this map can
     * be neither added to nor removed from recording.
     */
    private final Map<SensorNode,ProductionNode> nodes;
    /**
     * Tracks the nodes currently handed to the recorder, so dispose() removes exactly these. It
     * starts empty.
     */
    private EnumSet<SensorNode> recordingNodes;

    /**
     * Wraps an OpenNI Recorder and the sensor production nodes it may record
     * @param recorderGen the OpenNI recorder
     * @param nodes the initialized production nodes of the sensor
     */
    public DataRecorder(Recorder recorderGen,Map<SensorNode,ProductionNode> nodes) {
        //save recorder
        recorder = recorderGen;
        this.nodes = nodes;
        this.recordingNodes = EnumSet.noneOf(SensorNode.class);
    }

    /**
     * Sets file destination for recording
     * @param filepath the recording file
     * @throws SensorException thrown on error creating recording file
     */
    public void setDestination(String filepath) throws SensorException{
        try {
            recorder.setDestination(RecordMedium.FILE, filepath);
        } catch (StatusException ex) {
            // Only the OpenNI message is kept; the StatusException type and stack trace are
            // dropped.
            throw new SensorException(ex.getMessage());
        }
    }

    /**
     * Get the destination file path
     * @return the destination file path
     * @throws SensorException thrown on getting the destination file
     */
    public String getDestination() throws SensorException{
        try {
            return recorder.getDestination();
        } catch (StatusException ex) {
            throw new SensorException(ex.getMessage());
        }
    }

    /**
     * Update and process recorded data.
     * To be implemented by subclass
     */
    protected void update() throws StatusException {
        //subclass implementation
    }

    /**
     * Add the given sensor node to recording
     * @param sn node to add
     * @param c codec to use for desired node in recording 
     * @throws SensorException if the desired node has not been initialized or cannot be added
     */
    public void addNodeToRecording(SensorNode sn, CodecID c) throws SensorException {
        ProductionNode pn = nodes.get(sn);
        // A node absent from the map raises SensorException rather than reaching OpenNI.
        if (pn!=null){
            try {
                recorder.addNodeToRecording(pn, c);
                // Added to the set only after OpenNI accepts the node, so a failed add leaves the
                // set unchanged.
                recordingNodes.add(sn);
            } catch (StatusException ex) {
                throw new SensorException("Error adding node " + sn.name() + " to recording: " + ex.getMessage());
            }
        }
        else {
            throw new SensorException("Node " + sn.name() + " has not been initialized.");
        }
    }

    /**
     * Remove given sensor node from recording
     * @param sn node to remove
     * @throws SensorException if the desired node has not been initialized or cannot be removed
     */
    public void removeNodeFromRecording(SensorNode sn) throws SensorException {
        ProductionNode pn = nodes.get(sn);
        if (pn!=null){
            try{
                recorder.removeNodeToRecording(pn);
                // Removed from the set only after OpenNI succeeds; on failure the node still
                // counts as recording.
                recordingNodes.remove(sn);
            } catch (StatusException ex) {
                throw new SensorException("Error removing node " + sn.name() + " to recording: " + ex.getMessage());
            }
        }
        else {
            throw new SensorException("Node " + sn.name() + " has not been initialized.");
        }
    }

    /**
     * Removes all recording nodes and disposes the recorder object
     */
    public void dispose() {
        //remove nodes from recording
        try{
            // The first failing removal ends the loop, so the remaining nodes are not removed. The
            // recorder is still disposed below.
            for (SensorNode sn : recordingNodes) {
                removeNodeFromRecording(sn);
            }
        }catch(SensorException e){
            logger.log(Level.SEVERE,"",e);
        }

        recorder.dispose();
        // After this, every other method that touches the recorder, including a second dispose(),
        // throws NullPointerException.
        recorder = null;
    }

    public boolean isRecordingNode(SensorNode sn){
        return recordingNodes.contains(sn);
    }
}
