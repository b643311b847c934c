package com.prisaro.api.sensor;

import com.prisaro.api.hands.Gesture;
import com.prisaro.api.hands.HandTracking;
import com.prisaro.api.math.Coordinates3D;
import com.prisaro.api.math.Vector3D;
import com.prisaro.api.saving.AbstractDataSaver;
import com.prisaro.api.saving.SensorData;
import com.prisaro.api.saving.SynchroList;
import com.prisaro.api.scene.Floor;
import com.prisaro.api.skeleton.User;
import com.prisaro.api.skeleton.UserTracking;
import com.prisaro.api.utils.OSValidator;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.OpenNI.Context;
import org.OpenNI.DepthGenerator;
import org.OpenNI.DepthMap;
import org.OpenNI.Device;
import org.OpenNI.DeviceIdentificationCapability;
import org.OpenNI.GeneralException;
import org.OpenNI.GestureGenerator;
import org.OpenNI.HandsGenerator;
import org.OpenNI.ImageGenerator;
import org.OpenNI.ImageMap;
import org.OpenNI.MapOutputMode;
import org.OpenNI.NodeInfo;
import org.OpenNI.NodeInfoList;
import org.OpenNI.NodeType;
import org.OpenNI.PixelFormat;
import org.OpenNI.Player;
import org.OpenNI.PoseDetectionCapability;
import org.OpenNI.ProductionNode;
import org.OpenNI.Recorder;
import org.OpenNI.SceneAnalyzer;
import org.OpenNI.SkeletonCapability;
import org.OpenNI.SkeletonProfile;
import org.OpenNI.StatusException;
import org.OpenNI.UserGenerator;

/**
 * Main class maintaining the connection with the 3D sensors. This class allows to dynamically
 * add supported modules to sensor, such as recording and playback, depth calculation,
 * hand tracking, skeleton tracking etc. Instance can be created only using static
 * class SensorBuilder.
 *
 */
public final class TrackingSensor implements CoordinateConverter  {

    /**
     * API version
     */
    public static final String VERSION = "r338";

    /**
     * String representing Dummy Kinect sensor - this device is not represented by 
     * any physical device.
     */
    public static final String DUMMY_ID = "DUMMY_KINECT";
    private final Context context;
    private final static Logger log = Logger.getLogger(TrackingSensor.class.getName());
    private boolean playingFromFile = false;
    private Player player;
    private DepthGenerator depthGen;
    private SceneAnalyzer sceneAn;
    private ImageGenerator rgbGen;
    private HandTracking handTrack;
    private UserTracking userTrack;
    //Depth image stuff
    private ByteBuffer depthBB;
    private int depthXRes;
    private int depthYRes;
    private int[] depthMap /*depth in mm*/;
    private final Object depthMapLock = new Object();
    /**
     * Starts true so that the first getter call copies data.
     */
    private AtomicBoolean isNewDepthMap = new AtomicBoolean(true);
    private int[] depthHist;
    private int[] depthImg;
    private AtomicBoolean isNewDepthImage = new AtomicBoolean(true);
    //RGB image stuff
    private ByteBuffer rgbBB;
    private int rgbXRes;
    private int rgbYRes;
    private int[] rgbPixels;
    private final Object rgbPixelsLock = new Object();
    private AtomicBoolean isNewRGBImage = new AtomicBoolean(true);
    private AbstractDataSaver dataSaver;
    private SynchroList saveList;
    private Thread dataSaverThread;
    private SensorData sensorData;
    private String deviceId = null;
    private final static Class<? extends User> DEFAULT_USER_CLASS = User.class;
    private final static String LINUX_CONF_FILE = "/etc/kinect.conf";
    private DataRecorder recorder;
    private Map<SensorNode, ProductionNode> nodes = new EnumMap<SensorNode, ProductionNode>(SensorNode.class);

    private TrackingSensor(SensorBuilder builder) throws SensorException {
        try {
            log.info("Creating context.");
            context = new Context();
            log.info("Creating context - finished");
            if (builder.playRecordedFile != null){
                synchronized(context) {
                    log.log(Level.INFO, "Playing data using file " + builder.playRecordedFile);
                    playingFromFile = true;
                    player = context.openFileRecordingEx(builder.playRecordedFile);
                    log.log(Level.INFO, "Listing existing nodes in the recording:");
                    for(NodeInfo nodeInfo: player.enumerateNodes()){
                        log.log(Level.INFO, "" + nodeInfo.toString());
                        // From a recording only the depth node is taken. Its resolution comes from
                        // the recorded frame, not from a requested mode.
                        if(nodeInfo.getDescription().getType().equals(NodeType.DEPTH)){
                            depthGen = (DepthGenerator)nodeInfo.getInstance();
                            nodes.put(SensorNode.DEPTH, depthGen);
                            DepthMap im = depthGen.getDepthMap();
                            depthXRes = im.getXRes();
                            depthYRes = im.getYRes();
                        }
                    }
                }
            } else {
                synchronized(context) {
                    if (builder.deviceId == null){
                        // With no device given, the first enumerated device is used.
                        deviceId = getDeviceInfo();
                    } else {
                        deviceId = getKinectIdFromSN(builder.deviceId);
                    }
                    log.info("Using Kinect: " + deviceId);

                    if (builder.depth){
                        ProductionNode pn = createProductionNodeForDevice(NodeType.DEPTH, deviceId);
                        if (pn == null){
                            throw new GeneralException("Depth Node for device " + deviceId + " was not created.");
                        }
                        depthGen = (DepthGenerator)pn;
                        nodes.put(SensorNode.DEPTH, depthGen);
                        // The mode asks for 640x480 at 30 fps, but the resolution is read back
                        // from the map rather than assumed.
                        MapOutputMode  mm = new MapOutputMode(640, 480, 30);
                        depthGen.setMapOutputMode(mm);
                        DepthMap im = depthGen.getDepthMap();
                        depthXRes = im.getXRes();
                        depthYRes = im.getYRes();
                        if (builder.scene){
                            ProductionNode pn1 = createProductionNodeForDevice(NodeType.SCENE, deviceId);
                            sceneAn = (SceneAnalyzer)pn1;
                            nodes.put(SensorNode.SCENE, sceneAn);
                            if (pn1 == null){
                                throw new GeneralException("Scene Node for device " + deviceId + " was not created.");
                            }
                        }
                    }
                    if (builder.rgb){
                        ProductionNode pn = createProductionNodeForDevice(NodeType.IMAGE, deviceId);
                        if (pn == null){
                            throw new GeneralException("RGB Node for device " + deviceId + " was not created.");
                        }
                        rgbGen = (ImageGenerator) pn;
                        nodes.put(SensorNode.RGB, rgbGen);
                        MapOutputMode mm = new MapOutputMode(640, 480, 30);
                        rgbGen.setMapOutputMode(mm);
                        // getRGBImage() reads exactly three bytes per pixel, so this format and
                        // that loop must change together.
                        rgbGen.setPixelFormat(PixelFormat.RGB24);
                        ImageMap im = rgbGen.getImageMap();
                        rgbXRes = im.getXRes();
                        rgbYRes = im.getYRes();

                    }
                    // Alignment is attempted only when both nodes exist. If it is not supported,
                    // that is only logged, and the two images then stay unaligned.
                    if (builder.depth && builder.rgb && builder.depthAsRGB){
                        if (depthGen.getAlternativeViewpointCapability().isViewpointSupported(rgbGen)){
                            log.info("Setting viewpoint of Depth as RGB.");
                            depthGen.getAlternativeViewpointCapability().setViewpoint(rgbGen);
                        } else {
                            log.severe("Cannot set viewpoint of Depth as RGB.");
                        }
                    }
                    if (builder.depth && builder.rgb && builder.RGBAsDepth){
                        if (rgbGen.getAlternativeViewpointCapability().isViewpointSupported(depthGen)){
                            log.info("Setting viewpoint of RGB as Depth.");
                            rgbGen.getAlternativeViewpointCapability().setViewpoint(depthGen);
                        } else {
                            log.severe("Cannot set viewpoint of RGB as Depth.");
                        }
                    }

                    if (builder.user){
                        ProductionNode pn = createProductionNodeForDevice(NodeType.USER, deviceId);
                        if (pn == null){
                            throw new GeneralException("User Node for device " + deviceId + " was not created.");
                        }
                        UserGenerator userGen = (UserGenerator)pn;
                        nodes.put(SensorNode.USERS, userGen);
                      
                        // The default is written back into the builder, so the builder keeps it
                        // after the build.
                        if (builder.userClass == null){
                            log.log(Level.INFO, "No user class specified - using default user class: {0}", DEFAULT_USER_CLASS.getName());
                            builder.userClass = DEFAULT_USER_CLASS;
                        }
                        if (builder.skeleton){
                            SkeletonCapability skeletons = userGen.getSkeletonCapability();
                            
                            skeletons.setSkeletonProfile(SkeletonProfile.fromNative(builder.profile.toNative()));
                            skeletons.setSmoothing(builder.skeletonSmooth);
                            PoseDetectionCapability poses = userGen.getPoseDetectionCapability();
                            userTrack = new UserTracking(context, userGen, poses, skeletons, builder.userClass);
                        } else {
                            userTrack = new UserTracking(context, userGen, null, null, builder.userClass);
                        }
                    }
                    if (builder.hands){
                        ProductionNode pn = createProductionNodeForDevice(NodeType.GESTURE, deviceId);
                        if (pn == null){
                            throw new GeneralException("Hands Node for device " + deviceId + " was not created.");
                        }

                        GestureGenerator gestures = (GestureGenerator)pn;
                        nodes.put(SensorNode.GESTURES, gestures);
                        ProductionNode pn1 = createProductionNodeForDevice(NodeType.HANDS, deviceId);
                        if (pn1 == null){
                            throw new GeneralException("Hands Node for device " + deviceId + " was not created.");
                        }
                        HandsGenerator handGen = (HandsGenerator)pn1;
                        nodes.put(SensorNode.HANDS, handGen);
                        handGen.SetSmoothing(builder.handsSmooth);
                        handTrack = new HandTracking(context, gestures, handGen, builder.maxHandsCount, builder.gesture);
                    }
                    // Only true is passed on. With false the context keeps its current mirror
                    // setting.
                    if(builder.mirror){
                        context.setGlobalMirror(builder.mirror);
                    }
                    if (builder.dataSaver != null){
                        dataSaver = builder.dataSaver;
                        saveList = dataSaver.getData();
                        // The thread is only created here. startTracking() starts it.
                        dataSaverThread = new Thread(dataSaver);
                    }
                    // The recorder is created last so that nodes already holds every node created
                    // above.
                    if (builder.record){
                        Recorder recorderGen = Recorder.create(context, "oni");
                        if (recorderGen == null) {
                            throw new GeneralException("Recorder Node was not created.");
                        }
                        recorder = new DataRecorder(recorderGen, nodes);
                    }
                }
            }

        } catch (GeneralException ex) {
            throw new SensorException(ex);
        }
    }

    /**
     * This method returns Kinect Device id (i.e. deviceString used by openNI) based on the Kinect serial number.
     * On Linux the id is looked up in /etc/kinect.conf, on Mac among the connected Kinects;
     * on other systems the serial number is returned unchanged.
     * @param sn - Kinect serial number
     * @return DeviceIdString or sn if missing
     */
    public static String getKinectIdFromSN(String sn) {
        if (OSValidator.isUnix()){
            String kinectId = convertKinectIdLinux(sn);
            if(kinectId==null){
                log.info("Wrong SN was provided, no Kinect is present or /etc/kinect.conf file was not found.");
                kinectId = sn;
            }
            return kinectId;
        } else if (OSValidator.isMac()){
            String kinectId = convertKinectIdMac(sn);
            if (kinectId == null) {
                log.info("Wrong SN was provided or no Kinect is present.");
                kinectId = sn;
            }
            return kinectId;
        } else {
            log.info("Not running Linux - cannot convert SN to deviceId");
            return sn;
        }
    }
    
    private static String convertKinectIdMac(String sn) {
        List<KinectIDFromMac.Kinect> list = KinectIDFromMac.getKinectsOnMac();
        for(KinectIDFromMac.Kinect kinect: list){
            // Unlike the Linux lookup, this comparison is exact and case-sensitive.
            if(kinect.SN.equals(sn)){
                log.info("Converting Kinect SN: " + sn + " to deviceId: " + kinect.deviceId);
                return kinect.deviceId;
            }
        }
        
        return null;
    }

    private static String convertKinectIdLinux(String sn) {
        String kinectId = null;
        try {
            BufferedReader input = new BufferedReader(new FileReader(LINUX_CONF_FILE));
            try {
                String line = null;
                while((line = input.readLine()) != null){
                    log.fine(line);
                    log.fine(sn.toUpperCase());
                    // The serial number is compared in upper case against the start of each line.
                    // The line is expected to read "serial bus device", separated by single
                    // spaces.
                    if(line.startsWith(sn.toUpperCase())){
                        log.fine("found");
                        String s[] =  line.split(" ");
                        // Integer.valueOf drops leading zeros, so fields "001" and "005" produce
                        // "@1/5". A non-numeric field or a missing field throws an unchecked
                        // exception, which is not caught here.
                        String busId = String.valueOf( Integer.valueOf(s[1]));
                        String devId = String.valueOf(Integer.valueOf(s[2]));
                        //045e/02ae@1/5
                        kinectId = "045e/02ae@"+busId+"/"+devId;
                        log.info("Device string for SN="  + sn +" was found: "+ kinectId + ".");
                        // Only the first matching line in the file is used.
                        break;
                    }


                }
            } finally{
                input.close();
            }
        } catch (IOException ex) {
            // A missing or unreadable file is logged and null is returned. getKinectIdFromSN()
            // then falls back to the serial number itself.
            log.log(Level.SEVERE, null, ex);
        }
        return kinectId;
    }

    /**
     * Method returning raw openNI device info without SN
     * @return creation info of the first device, or an empty string if none was found
     */
    public String getDeviceInfo() {
        synchronized(context) {
            // The id is set before enumerating, so a failed or empty enumeration is cached and
            // never retried.
            if (this.deviceId == null) {
                this.deviceId = "";
                NodeInfoList list;
                try {
                    list = context.enumerateProductionTrees(NodeType.DEVICE);
                    if (!list.isEmpty()) {
                        Iterator<NodeInfo> it = list.iterator();
                        NodeInfo ni = it.next();
                        this.deviceId = ni.getCreationInfo();
                    }
                } catch (GeneralException ex) {
                    log.log(Level.SEVERE, null, ex);
                }
            }
            return deviceId;
        }
    }

    private static String getDeviceInternalSN(Context ctx, NodeInfo nodeInfo) throws StatusException {
        String info = "";
        synchronized(ctx) {
            try {
                // A temporary device tree is created only to read the serial number, and it is
                // disposed again. If the capability is absent, no serial text is added.
                Device d = (Device) ctx.createProductionTree(nodeInfo);
                DeviceIdentificationCapability dic = d.getDeviceIdentificationCapability();
                if (dic != null) {
                    info += "SerialID: " + dic.getSerialNumber();
                }
                
                d.dispose();
            } catch (GeneralException ex) {
                Logger.getLogger(TrackingSensor.class.getName()).log(Level.SEVERE, null, ex);
            }
            return info;
        }
    }

    /**
     * Lists all compatible devices
     * @return List of all devices with full device info and serial numbers
     */
    public static List<String> listAllDevices(){
        List<String> devices = new LinkedList<String>();
        String info;
        Context ctx = null;
        try {
            // A separate context is used, so devices can be listed without building a sensor. It
            // is disposed in every case.
            ctx = new Context();
            NodeInfoList nodeList = ctx.enumerateProductionTrees(NodeType.DEVICE);
            if(!nodeList.isEmpty()) {
                Iterator<NodeInfo> it = nodeList.iterator();
                while(it.hasNext()) {
                    NodeInfo nodeInfo = it.next();
                    info = nodeInfo.getCreationInfo();
                    // Each entry reads "creation info; SerialID: ..." and the serial part may be
                    // empty.
                    info += "; " + getDeviceInternalSN(ctx, nodeInfo);
                    devices.add(info);
                }
            }
        } catch (GeneralException ex) {
            log.log(Level.SEVERE, null, ex);
        } finally {
            if (ctx != null) {
                ctx.dispose();
            }
        }
        return devices;
    }

    private ProductionNode createProductionNodeForDevice(NodeType nt, String deviceId) throws GeneralException {
        log.info("Going to create productionNode of type: [" + nt.toString()+"] for the device: " + deviceId);
        synchronized(context) {
            ProductionNode pn = null;
            // The first node of this type whose description matches the device is used. An empty
            // instance name means the node does not exist yet. Otherwise the existing instance is
            // reused, so repeated requests share one node.
            NodeInfoList nil = context.enumerateProductionTrees(nt);
            if (!nil.isEmpty()){
                for(NodeInfo ni:nil){
                    if (ni == null){
                        continue;
                    }
                    if(isNodeOfDevice(ni, deviceId)){
                        if(ni.getInstanceName().length() == 0){
                            log.info("Creating: " + ni.toString());
                            pn = context.createProductionTree( ni );
                            
                        } else {
                            log.info("Already created: " + ni.toString());
                            pn = ni.getInstance();
                        }
                        break;
                    }
                    
                }
            }
            if (pn == null ){
                log.severe("Cannot create requested node: " + nt.toString() + ", sensor with deviceId=" + deviceId + " is not present.");
            }
            return pn;
        }
    }

    /**
     * Matching is a plain substring search on the node's text description. A null device matches
     * every node.
     */
    private boolean isNodeOfDevice(NodeInfo ni, String deviceStr) {
        
        if (deviceStr == null){
            return true;
        }
        synchronized(context) {
        String dev= "[\"Device";
        String haystack = ni.toString();
        
        int d1 = haystack.indexOf(dev);
        
        int d2 = haystack.indexOf(dev, d1+1);
        
        if (d2 == -1){
            
            if(haystack.indexOf(deviceStr) != -1){
                
                return true;
            } else {
                
                return false;
            }

        }else {
            // node description lists more than one device - the id has to appear twice
            int ds1 = haystack.indexOf(deviceStr);
            
            if (ds1 != -1){
                int ds2 = haystack.indexOf(deviceStr, ds1+1);
                if(ds2 != -1){
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        }
    }

    /**
     * Method returning a SceneAnalyzer instance if present in the sensor
     * @return a pointer to an object if present,else null
     */
    public SceneAnalyzer getSceneAnalyzer() {
        synchronized(context) {
            return sceneAn;
        }
    }

    /**
     * Method returning a floor information on the scene
     * @return a plane of floor if present,else null
     * @throws StatusException
     */
    public Floor getFloor() throws StatusException {
        // The null check runs before the lock is taken. A missing scene node yields null instead
        // of an exception.
        if (sceneAn == null) {
            return null;
        }
        synchronized (context) {
            Floor out = new Floor(sceneAn.getFloor());
            return out;
        }
    }

    /**
     * Updates data from the sensor, does not wait for any specific node.
     * Must be called before accessing any sensor data.
     * @throws SensorException
     */
    public void updateNoWait() throws SensorException {
        try {
            synchronized(context) {
                context.waitNoneUpdateAll();
            }
            update();
        } catch (StatusException ex) {
            throw new SensorException(ex);
        }
    }

    /**
     * Waits for new data from the sensor, does wait any one specific node.
     * Must be called before accessing any sensor data.
     * @throws SensorException
     */
    public void updateAnyWait() throws SensorException {
        try {
            synchronized(context) {
                context.waitAnyUpdateAll();
            }
            update();
        } catch (StatusException ex) {
            throw new SensorException(ex);
        }
    }

    /**
     * Waits for new data from all nodes of the sensor.
     * Must be called before accessing any sensor data. Will dispatch this data to
     * all available nodes via openNI update() method.
     * @throws SensorException
     */
    public void updateWait() throws SensorException {
        try {
            synchronized(context) {
                context.waitAndUpdateAll();
            }
        } catch (StatusException ex) {
            throw new SensorException(ex);
        }
        // Unlike the other two update methods, update() runs outside this try block, so its
        // SensorException passes straight through.
        update();
    }

    /**
     * The order matters. The player advances first, then the trackers and the recorder read the
     * new frame. After that the flags are set so the getters re-copy lazily, and the snapshot is
     * taken last so it sees the fresh frame.
     */
    private void update() throws SensorException{
        if (player != null) {
            try {
                player.readNext();
            } catch (StatusException e) {
                throw new SensorException(e.getMessage());
            }
        }
        if (handTrack != null) {
            handTrack.update();
        }
        if (userTrack != null) {
            userTrack.update();
        }
        if (recorder != null) {
            try {
                recorder.update();
            } catch (StatusException e) {
                throw new SensorException(e.getMessage());
            }
        }
        isNewDepthMap.set(true);
        isNewDepthImage.set(true);
        isNewRGBImage.set(true);
        // Every update creates a new snapshot. The saver thread receives that object through
        // saveList.
        sensorData = new SensorData(this);
        if (saveList != null){
            saveList.add(sensorData);
        }
    }

    /**
     * Used only when sensor is sending data to data saver - pauses saving.
     * Does nothing if data saving was not enabled in the Builder.
     */
    public void pauseSavingData(){
        if (saveList != null ){
            saveList.pauseSave();
        }

    }

    /**
     * Used only when sensor is sending data to data saver - resumes saving.
     * User must run this method to start saving.
     */
    public void resumeSavingData(){
        if (saveList != null ){
            saveList.startSave();
        }
    }

    /**
     * Tells if sensor is saving data or not - returns false if
     * saving was not enabled in Builder.
     * @return true if save is in progress, false otherwise
     */
    public boolean isSavingData(){
        if (saveList != null ){
            return !saveList.isPaused();
        }
        return false;
    }

    /**
     * Used only when sensor is sending data to data saver - stops saving and waits
     * for the saving thread to end. Now resumeSavingData() will have no effect on saving.
     * Will do nothing if data saving wasn't enabled in Builder.
     */
    public void stopSavingData(){
        if (saveList != null ){
            saveList.stopSave();
            try {
                // join() returns at once if the saver thread was never started.
                dataSaverThread.join();
                log.info("DataSaver thread ended.");
            } catch (InterruptedException ex) {
                log.log(Level.SEVERE, "Uncaught exception", ex);
            }
        }
    }
    
    /**
     * Method for saving and playback of recorded sensor data
     * @return current sensor data or null if never updated
     */
    public SensorData getSensorData(){
        return sensorData;
    }

    /**
     * Method retrieving HandTracking object instance.
     *
     * @return HandTracking object
     */
    public HandTracking getHandTracking() {
        return handTrack;
    }

    /**
     * Method retrieving UserTracking object instance.
     *
     * @return UserTracking object
     */
    public UserTracking getUserTracking() {
        return userTrack;
    }

    /**
     * Converts coordinates from projective to real world
     * Normal image would have origin at left up corner, left to right x and top to bottom y coordinates
     * with increased values. After convertion to real-world homogenous coordinate system
     * will have origin at the center of image, with left to right x and bottom to top y
     * coordinates increased values. Z coordinates will not be changed.
     * @param v Vector3D in projective coordinates with put distance to the sensor as third coordinate
     * @return corresponding vector in real-world homogenous coordinates system.
     */
    @Override
    public Vector3D convertProjectiveToRealWorld(Vector3D v){
        // The image centre (320, 240) of a 640x480 frame maps to x = 0, y = 0 at any depth,
        // whatever resolution was actually read. y is negated so that it grows upwards. For
        // example, (420, 240, 1000) gives x = 100 * 1000 / CONVERSION_CONSTANT.
        double x = (v.getX() - 320) * v.getZ() / CONVERSION_CONSTANT;
        double y = -(v.getY() - 240) * v.getZ() / CONVERSION_CONSTANT;
        double z = (v.getZ());
        return new Vector3D(x, y, z);
    }

    public Coordinates3D convertProjectiveToRealWorld(Coordinates3D v){
        double x = (v.getX() - 320) * v.getZ() / CONVERSION_CONSTANT;
        double y = -(v.getY() - 240) * v.getZ() / CONVERSION_CONSTANT;
        double z = (v.getZ());
        return Coordinates3D.get(x, y, z);
    }

    public Coordinates3D convertProjectiveToRealWorld(double px,double py,double pz){
        double rx = (px - 320) * pz / CONVERSION_CONSTANT;
        double ry = -(py - 240) * pz / CONVERSION_CONSTANT;
        double rz = (pz);
        return Coordinates3D.get(rx, ry, rz);
    }

    /**
     * The same as convertProjectiveToRealWorld but instead of real-world coordinate system
     * use euclidean R^3 system: x <--> -z; y --> x; z --> y
     * @param v
     * @return corresponding vector in real-world homogenous coordinates system but in euclidean-like order.
     */
    public static Vector3D convertProjectiveToEuclideanReal(Vector3D v){
        double x = (v.getX() - 320) * v.getZ() / CONVERSION_CONSTANT;
        double y = -(v.getY() - 240) * v.getZ() / CONVERSION_CONSTANT;
        double z = (v.getZ());
        return new Vector3D(-z, x, y);
    }

    /**
     * The same as convertProjectiveToRealWorld but converts the given vectors in place.
     * Vectors with depth not greater than 0.1 are left unchanged.
     * @param vectors
     */
    public static void convertFastProjectiveToRealWorld (List<Vector3D> vectors) {
        for(Vector3D v: vectors){
            // Vectors at depth 0.1 or less keep their projective x and y, so the list may end up
            // holding both systems. z is never changed.
            if(v.getZ() > 0.1 ) {
                double x = (v.getX() - 320) * v.getZ() / CONVERSION_CONSTANT;
                double y = -(v.getY() - 240) * v.getZ() / CONVERSION_CONSTANT;
                v.setX(x);
                v.setY(y);
            }
        }
    }

    /**
     * Converts vector from CoordinateConverter.REAL_WORLD to CoordinateConverter.EUCLIDEAN system
     * by simple transformation: x to minusZ, y to x, z to y
     * @param v
     * @return converted vector
     */
    public static Vector3D convertRealToEuclidean(Vector3D v){
        Vector3D out = new Vector3D(-v.getZ(), v.getX(), v.getY());
        return out;
    }

    /**
     * Converts vector from CoordinateConverter.EUCLIDEAN system to CoordinateConverter.REAL_WORLD
     * by simple transformation: minusX to z, y to x, z to y
     * @param v
     * @return converted vector
     */
    public static Vector3D convertEuclideanToReal(Vector3D v){
        // This is the inverse of convertRealToEuclidean(): real (a, b, c) becomes (-c, a, b) and
        // comes back as (a, b, c).
        Vector3D out = new Vector3D(v.getY(), v.getZ(), -v.getX());
        return out;
    }

    /**
     * Converts coordinates from projective to real world
     * Normal image would have origin at left up corner, left to right x and top to bottom y coordinates
     * with increased values. After convertion to real-world homogenous coordinate system
     * will have origin at the center of image, with left to right x and bottom to top y
     * coordinates increased values. Z coordinates will not be changed.
     * The same as convertProjectiveToRealWorld but without making a new vector.
     * @param v Vector3D in projective coordinates with put distance to the sensor as third coordinate
     */
    public void convertOnlyProjectiveToRealWorld(Vector3D v){
        double x = (v.getX() - 320) * v.getZ() / CONVERSION_CONSTANT;
        double y = -(v.getY() - 240) * v.getZ() / CONVERSION_CONSTANT;
        double z = (v.getZ());
        v.setVector(x, y, z);
    }

    /**
     *
     * The same as convertProjectiveToEuclideanReal but converts the given vectors in place.
     * @param vectors
     */
    public static void convertFastProjectiveToEuclideanReal (List<Vector3D> vectors) {
        for (Vector3D v : vectors){
            double x = (v.getX() - 320) * v.getZ() / CONVERSION_CONSTANT;
            double y = -(v.getY() - 240) * v.getZ() / CONVERSION_CONSTANT;
            double z = (v.getZ());
            v.setVector(-z, x, y);
        }
    }

    /**
     * Method to convert real-world homogenous coordinates to normal projective coordinates.
     * First value in output vector is x which is the pixel column on the image measured from left
     * Second value is y which is the pixel row on the image measured from top
     * Third value is the unchanged distance to the sensor
     * @param v
     * @return normal projective coordinates, corresponding to real-world virtual projection
     */
    @Override
    public Vector3D convertRealWorldToProjective(Vector3D v){
        // This is the inverse of convertProjectiveToRealWorld(). With z = 0 the double division
        // gives Infinity or NaN instead of throwing.
        double x = 320   + CONVERSION_CONSTANT*v.getX() / v.getZ();
        double y =  240  - CONVERSION_CONSTANT*v.getY() / v.getZ();
        double z = v.getZ();
        return new Vector3D(x,y,z);
    }

    public Coordinates3D convertRealWorldToProjective(Coordinates3D v){
        double x = 320   + CONVERSION_CONSTANT*v.getX() / v.getZ();
        double y =  240  - CONVERSION_CONSTANT*v.getY() / v.getZ();
        double z = v.getZ();
        return Coordinates3D.get(x,y,z);
    }

    public Coordinates3D convertRealWorldToProjective(double x,double y,double z){
        double nx = 320   + CONVERSION_CONSTANT*x / z;
        double ny =  240  - CONVERSION_CONSTANT*y / z;
        double nz = z;
        return Coordinates3D.get(nx, ny, nz);
    }

    /**
     * Converts vector from CoordinateConverter.EUCLIDEAN system to CoordinateConverter.PROJECTIVE
     * @param v
     * @return vector in projective coordinates
     */
    public static Vector3D convertEuclideanRealToProjective(Vector3D v){
        // Depth is read from -x of the euclidean vector, matching the (-z, x, y) order used in
        // convertProjectiveToEuclideanReal().
        double x = 320   + CONVERSION_CONSTANT*v.getY() / -v.getX();
        double y =  240  - CONVERSION_CONSTANT*v.getZ() / -v.getX();
        double z = -v.getX();
        return new Vector3D(x,y,z);
    }

    /**
     * This methods start tracking for all nodes, must be called by user before accessing
     * sensor data.
     */
    public void startTracking() throws SensorException
    {
        // Trackers start before the context starts generating. The saver thread starts only if
        // generation succeeded. Thread.start() throws IllegalThreadStateException if
        // startTracking() is called a second time.
        try {
            if (handTrack != null)
            {
                handTrack.startTracking();
            }
            if (userTrack != null)
            {
                userTrack.startTracking();
            }
            if (sceneAn != null)
            {
                sceneAn.startGenerating();
            }
            synchronized(context) {
                context.startGeneratingAll();
            }
        } catch (StatusException ex) {
            throw new SensorException(ex);
        }
        if (dataSaverThread != null) {
            dataSaverThread.start();
        }

    }

    /**
     * This methods stops tracking for all nodes, must be called by user before changing
     * sensor settings and after start was called. Recording will stop but playing data from file will not stop.
     */
    public void stopTracking() throws SensorException {
        if (handTrack != null) {
            handTrack.stopTracking();
        }
        if (userTrack != null) {
            userTrack.stopTracking();
        }
        try {
            // In playback generation is left running, so stopTracking() does not stop a recording
            // that is playing.
            if (player == null) {
                synchronized (context) {
                    context.stopGeneratingAll();
                }
            }
        } catch (StatusException ex) {
            throw new SensorException(ex);
        }
        
    }

    /**
     * This method converts and copies depth data from the sensor, will work only if
     * sensor was initialized to work with depth data.
     *
     * @return depth map in the form of int array, containing a depth coded into integer (in mm)
     */
    public int[] getDepthMap() throws SensorException {
        if(depthGen == null) {
            log.warning("Depth generator was not initialized - returning null");
            return null;
        }
        // The map is copied at most once per update() call, because update() sets the flag and
        // this call clears it. It is also copied when no copy has been made yet, since the flags
        // start out true.
        if (isNewDepthMap.getAndSet(false) || depthMap == null){

            try {
                // Lock order is always the data lock first and the context second, as in
                // getRGBImage(); dispose() takes this object and then the context. Taking them in
                // the opposite order anywhere else can deadlock against a thread that is updating
                // the sensor.
                synchronized(getDepthMapLock()) {
                    DepthMap dm;
                    synchronized(context) {
                        dm = depthGen.getDepthMap();
                    
                        // The buffer and the int array are reallocated whenever the frame size
                        // changes. depthBB starts null, so the first call always allocates, even
                        // though the constructor has already filled in the resolution fields.
                        if (depthBB == null || dm.getXRes() != depthXRes || dm.getYRes() != depthYRes) {
                            depthBB = ByteBuffer.allocateDirect(dm.getXRes() * dm.getYRes() * dm.getBytesPerPixel());
                            // Each pixel is read as one little-endian short, so the loop count
                            // relies on two bytes per pixel. For example, 640 x 480 x 2 = 614400
                            // bytes give 307200 values, which is exactly the size of depthMap.
                            depthBB.order(ByteOrder.LITTLE_ENDIAN);
                            depthXRes = dm.getXRes();
                            depthYRes = dm.getYRes();
                            depthMap = new int[depthXRes * depthYRes];
                        }

                        dm.copyToBuffer(depthBB, depthBB.capacity());
                        depthBB.rewind();
                    }
                    // The conversion runs outside the context lock, so only readers of the depth
                    // data wait for it, not the sensor update.
                    int c = 0;
                    while (depthBB.remaining() > 0) {
                        depthMap[c] = depthBB.getShort();
                        c++;
                    }
                }
            } catch (GeneralException ex) {
                throw new SensorException(ex);
            }
        }
        return depthMap;
    }

    public void copyDepthMap (int[] array) throws SensorException {
        // The lock is held across both the fetch and the copy, so the source array cannot be
        // reallocated halfway through. The lock is re-entrant, so getDepthMap() can take it again.
        synchronized(getDepthMapLock()) {
            int[] dm = getDepthMap();
            // The caller's array is never resized. Its length must match the current frame size
            // exactly.
            if (array.length != dm.length) {
                throw new SensorException("Array size is different from depthMap size: " + array.length + " vs. " + dm.length);
            }
            System.arraycopy(dm, 0, array, 0, dm.length);
        }
    }

    /**
     * Method for depth image for depth map -  will work only if
     * sensor was initialized to work with depth data. The image is a gray
     * image built by histogram equalization of the depth map.
     *
     * @return depth image in the form of int array, containing RGB 3 Byte pixels
     */
    public int[] getDepthImage() throws SensorException {
        if(depthGen == null) {
            log.warning("Depth generator was not initialized - returning null");
            return null;
        }
        if (isNewDepthImage.getAndSet(false)) {
            synchronized(getDepthMapLock()) {
                int[] depthM = getDepthMap();
                if (depthImg == null || depthM.length != depthImg.length) {
                    depthImg = new int[depthM.length];
                }
                if (depthHist == null) {
                    synchronized (context) {
                        // The table has one bin per millimetre up to the device maximum and is
                        // sized only once. Depth values are used directly as indices into it.
                        depthHist = new int[depthGen.getDeviceMaxDepth()];
                    }
                }
                histogramEqualizationLUT(depthHist, depthM);

                for (int i = 0; i < depthM.length; i++) {
                    int newPixel = depthHist[depthM[i]];
                    // The grey level is copied into all three bytes. For example, 200 becomes
                    // 0xC8C8C8.
                    depthImg[i] = newPixel<<16|newPixel<<8|newPixel;
                }
            }
        }
        return depthImg;
    }

    /**
     * Histogram equalization code (to improve contrast)
     * @param LUT lookup table with one bin per depth value, filled by this method
     * @param image input image data
     */
    private void histogramEqualizationLUT(int[] LUT, int[] image) {                                                           
        int imgLength = image.length;
        final int bins = LUT.length;
        
        // The table is reused between frames, so it has to be cleared before counting.
        for(int i = 0; i < bins; i++) {
            LUT[i] = 0;
        }

        int noPoints = 0;
        //calculate probabilities
        for(int i = 0; i < imgLength; i++) {
            // Zero depth is left out of the counts. After the cumulative step LUT[0] is still 0,
            // and the scaling loop starts at 1, so pixels with no reading stay black.
            if(image[i]!=0){
            LUT[image[i]]++;
            noPoints++;
            }
        }


        //cumulative frequencies
        for(int i = 1; i < bins; i++) {
            LUT[i] += LUT[i-1];
        }

        final float np = noPoints;
        //scale
        if (noPoints>0){
        for(int i = 1; i < bins; i++) {
            // Nearer depths come out brighter. For example, with 100 counted points, a depth whose
            // cumulative count is 25 maps to 256 * (1 - 0.25) = 192, and the farthest depth (count
            // 100) maps to 0.
            LUT[i] = (int) (256 * (1 - LUT[i] / np));
        }
        }
    }

    public void copyDepthImage (int[] array) throws SensorException {
        synchronized(getDepthMapLock()) {
            int[] dm = getDepthImage();
            if (array.length != dm.length) {
                throw new SensorException("Array size is different from depth image size: " + array.length + " vs. " + dm.length);
            }
            System.arraycopy(dm, 0, array, 0, dm.length);
        }
    }
    

    /**
     * Method returning value of depth ImageMap length in x axis
     *
     * @return depth resolution in x axis
     */
    public int getDepthXRes(){
        // Read under the context lock because getDepthMap() updates these fields while holding it.
        synchronized(context) {
            return this.depthXRes;
        }
    }

    /**
     * Method returning value of depth ImageMap length in y axis
     *
     * @return depth resolution in y axis
     */
    public int getDepthYRes(){
        synchronized(context) {
            return this.depthYRes;
        }
    }

    /**
     * Method for converting and copying RGB image data from the sensor, will work only if
     * sensor was initialized to work with RGB data.
     *
     * @return RGB image in the form of int array, containing RGB 3 Byte pixels
     */
    public int[] getRGBImage() throws SensorException {
        if(rgbGen == null) {
            log.warning("RGB generator was not initialized - returning null");
            return null;
        }
        if (isNewRGBImage.getAndSet(false)) {
            try {
                synchronized(getRgbImageLock()) {
                    synchronized(context) {
                        ImageMap im = rgbGen.getImageMap();
                
                        if (rgbBB == null || im.getXRes() != rgbXRes || im.getYRes() != rgbYRes) {
                            rgbBB = ByteBuffer.allocateDirect(im.getXRes() * im.getYRes() * im.getBytesPerPixel());
                            rgbXRes = im.getXRes();
                            rgbYRes = im.getYRes();
                            rgbPixels = new int[rgbXRes * rgbYRes];
                        }

                        im.copyToBuffer(rgbBB, rgbBB.capacity());
                    }
                    rgbBB.rewind();
                    int c = 0;
                    while (rgbBB.remaining() > 0) {
                        // This packs three bytes as 0xRRGGBB, which relies on the RGB24 format set
                        // in the constructor. The & 0xFF keeps signed bytes from spreading ones
                        // into the upper bits; for example, bytes 0x10, 0x20, 0x30 give 0x102030.
                        rgbPixels[c] = (rgbBB.get() & 0xFF) << 16 | (rgbBB.get() & 0xFF) << 8 | (rgbBB.get() & 0xFF);
                        c++;
                    }

                }
            } catch (GeneralException ex) {
                throw new SensorException(ex);
            }
        }
        return rgbPixels;
    }

    public void copyRGBImage (int[] array) throws SensorException{
        synchronized(getRgbImageLock()) {
            int[] dm = getRGBImage();
            if (array.length != dm.length) {
                throw new SensorException("Array size is different from RGB image size: " + array.length + " vs. " + dm.length);
            }
            System.arraycopy(dm, 0, array, 0, dm.length);
        }
    }

    /**
     * Method returning value of RGB ImageMap length in x axis
     *
     * @return RGB resolution in x axis
     */
    public int getRGBXRes(){
        synchronized(context) {
            return this.rgbXRes;
        }
    }

    /**
     * Method returning value of RGB ImageMap length in y axis
     *
     * @return RGB resolution in y axis
     */
    public int getRGBYRes(){
        synchronized(context) {
            return this.rgbYRes;
        }
    }

    /**
     * Method that does proper context/generators/nodes dispose and stops data saving.
     */
    public synchronized void dispose() throws SensorException
    {
        synchronized(context) {
            // Teardown order: the recorder is disposed before the nodes it records, tracking stops
            // before the trackers and generators are disposed, and the context goes last. Saving
            // is stopped after the context lock is released.
            nodes = null;

            if(recorder != null){
                recorder.dispose();
                recorder = null;
            }
            stopTracking();
            if (handTrack != null) {
                handTrack.dispose();
                handTrack = null;
            }
            if (userTrack != null) {
                userTrack.dispose();
                userTrack = null;
            }
            if (depthGen != null) {
                depthGen.dispose();
                depthGen = null;
            }
            if (rgbGen != null) {
                rgbGen.dispose();
                rgbGen = null;
            }
            if (sceneAn != null) {
                sceneAn.dispose();
                sceneAn = null;
            }

            context.dispose();
        }
        stopSavingData();
        dataSaver = null;
        saveList = null;
        // Clears the single-instance flag, so build() may be called again.
        SensorBuilder.built.set(false);
    }
    
    /**
     * Method for creating TrackingSensor object instance and needed for it modules
     */
    public static SensorBuilder getBuilder() {
        return new SensorBuilder();
    }

    /**
     * Object that is synced every time DepthMap or DepthImage data
     * is accessed (using getDepth...() and copyDepth...()).
     * @return depth data lock
     */
    private Object getDepthMapLock() {
        return depthMapLock;
    }

    /**
     * Object that is synced every time RGB image data
     * is accessed (using getRGBImage() and copyRGBImage()).
     * @return RGB data lock
     */
    private Object getRgbImageLock() {
        return rgbPixelsLock;
    }

    /**
     * Method returning DataRecorder instance if recording was enabled in the Builder
     * or null otherwise
     * @return DataRecorder instance or null
     */
    public DataRecorder getRecorder() {
        return recorder;
    }

    /**
     * Method returning player object if this tracking sensor plays data from a file
     * @return player or null
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * Static class used for creating the TrackingSensor object. You can get
     * it using TrackingSensor.getBuilder() static method. Options for building objects
     * are stored as fields/parameters. For method reference see TrackingSensor.
     */
    public static class SensorBuilder {
        private boolean depth;
        private boolean skeleton;
        private boolean hands;
        private boolean rgb;
        private boolean mirror;
        private boolean scene;
        private boolean user;
        private boolean depthAsRGB;
        private com.prisaro.api.skeleton.SkeletonProfile profile;
        private Gesture gesture;
        private int maxHandsCount;
        private float handsSmooth;
        private float skeletonSmooth;
        /**
         * This is one flag for all builders. It is set by build() or buildMultiple() and cleared
         * by dispose().
         */
        private static AtomicBoolean built = new AtomicBoolean(false); //static because shared by all builders
        private  AbstractDataSaver dataSaver;
        private String deviceId = null;

        private Class<? extends User> userClass;

        private boolean RGBAsDepth;

        private boolean record;

        private String playRecordedFile = null;

        public SensorBuilder enableDepth() {
            this.depth = true;
            return this;
        }
        
        public SensorBuilder enableRGB() {
            this.rgb = true;
            return this;
        }

        public SensorBuilder enableRecorder() {
            this.record = true;
            return this;
        }

        /**
         * The two viewpoint options exclude each other, and the later call wins.
         */
        public SensorBuilder setDepthViewPointAsRGB() {
            this.depthAsRGB = true;
            enableDepth();
            enableRGB();
            this.RGBAsDepth = false;
            return this;
        }

        public SensorBuilder setRGBViewPointAsDepth() {
            this.RGBAsDepth = true;
            enableDepth();
            enableRGB();
            this.depthAsRGB = false;
            return this;
        }

        public SensorBuilder enableScene() {
            this.scene = true;
            enableDepth();
            return this;
        }

        public SensorBuilder setMirror(boolean mirror) {
            this.mirror = mirror;
            return this;
        }
        
        public SensorBuilder enableHands(Gesture g, int maxHandsCount, float smooth) {
            this.hands = true;
            this.gesture = g;
            this.maxHandsCount = maxHandsCount;
            this.handsSmooth = smooth;
            return this;
        }

        public SensorBuilder enableHands(Gesture g, int maxHandsCount) {
            return enableHands(g, maxHandsCount, 0f);
        }

        public SensorBuilder enableSkeleton(com.prisaro.api.skeleton.SkeletonProfile profile) {
            return enableSkeleton(profile, 0f);
        }
        
        public SensorBuilder enableSkeleton(com.prisaro.api.skeleton.SkeletonProfile profile, float smooth) {
            this.skeleton = true;
            this.profile = profile;
            this.skeletonSmooth = smooth;
            // A skeleton needs a user node, and the user node needs depth.
            enableUser();
            return this;
        }

        public SensorBuilder enableUser() {
            this.user = true;
            enableDepth();
            return this;
        }
        
        public SensorBuilder enableCoordinatesConv() {
            enableDepth();
            return this;
        }

        public SensorBuilder enableDataSave(AbstractDataSaver ds) {
            this.dataSaver = ds;
            return this;
        }

        public SensorBuilder useDevice(String deviceId) {
            // The constructor passes this value through getKinectIdFromSN(). An unknown serial
            // number is used unchanged as the id.
            this.deviceId = deviceId;
            return this;
        }

        public SensorBuilder useSpecificUserClass(Class<? extends User> userClass) {
            this.userClass = userClass;
            return this;
        }

        /**
         * Sets sensor mode to playback mode (no recording) using provided filepath
         * @param filepath - complete path to oni recording
         * @return this builder
         */
        public SensorBuilder playFromFile(String filepath) {
            // In playback the constructor reads only the file, and every other option is ignored.
            this.playRecordedFile = filepath;
            // An empty id satisfies the requirement in buildMultiple().
            useDevice("");
            record = false;
            return this;
        }
        
        /**
         * Creates TrackingSensor object using all set parameters
         * @return created TrackingSensor
         * @throws SensorException
         */
        public TrackingSensor build() throws SensorException {
            // getAndSet makes the check and the claim one atomic step, so only one of several
            // concurrent build() calls succeeds. The flag is cleared again on failure so that a
            // retry is possible.
            if (!built.getAndSet(true)){
                try {
                    return new TrackingSensor(this);
                } catch (SensorException ex) {
                    built.set(false);
                    throw ex;
                }
            } else {
                throw new SensorException("Only one instance of TrackingSensor class is allowed.");
            }
        }

        public TrackingSensor buildMultiple() throws SensorException {
            // This path ignores the single-instance flag but sets it afterwards, so a later
            // build() fails until dispose(). A builder from playFromFile() passes this check
            // because it sets the id to "".
            if (this.deviceId != null){
                TrackingSensor ts = new TrackingSensor(this);
                built.set(true);
                return ts;
            } else {
                 throw new SensorException("Trying to built multiple sensors - useDevice(deviceName) method of the builder is mandatory.");
            }
        }
    }
}
