// Stand-in for PrimeSense NITE: user (skeleton, pose detection), gesture, hands and scene nodes computed from Scene.h's scene.
#include <XnModuleCppRegistratration.h>
#include <algorithm>
#include <cmath>
#include <cstdio>
#include <cstring>
#include <map>
#include <set>
#include <vector>
#include "Scene.h"

using namespace xn;
using namespace kinect;

namespace {

const int POSE_FRAMES = 10;         // frames standing in the pose until it is detected
const int CALIBRATION_FRAMES = 20;  // frames in view from a calibration request to its end
const char CALIBRATION_MARK[] = "NITE stand-in calibration data\n";
const XnSkeletonJoint NITE_JOINTS[] = {XN_SKEL_HEAD, XN_SKEL_NECK, XN_SKEL_TORSO,
    XN_SKEL_LEFT_SHOULDER, XN_SKEL_LEFT_ELBOW, XN_SKEL_LEFT_HAND, XN_SKEL_RIGHT_SHOULDER, XN_SKEL_RIGHT_ELBOW, XN_SKEL_RIGHT_HAND,
    XN_SKEL_LEFT_HIP, XN_SKEL_LEFT_KNEE, XN_SKEL_LEFT_FOOT, XN_SKEL_RIGHT_HIP, XN_SKEL_RIGHT_KNEE, XN_SKEL_RIGHT_FOOT};

XnCallbackHandle NewHandle() {
    static size_t last = 0;
    return (XnCallbackHandle)++last;
}

// the callbacks of one kind, each with its cookie, under the handle of their registration
template <class F> class Callbacks {
public:
    void Add(F f, void* cookie, XnCallbackHandle handle) {
        if (f != NULL) m_entries.push_back(Entry{f, cookie, handle});
    }
    void Remove(XnCallbackHandle handle) {
        m_entries.erase(std::remove_if(m_entries.begin(), m_entries.end(), [=](const Entry& e) { return e.handle == handle; }), m_entries.end());
    }
    // by index: a callback may register or unregister
    template <class... A> void operator()(A... args) {
        for (size_t i = 0; i < m_entries.size(); i++) {
            Entry e = m_entries[i];
            e.f(args..., e.cookie);
        }
    }
private:
    struct Entry { F f; void* cookie; XnCallbackHandle handle; };
    std::vector<Entry> m_entries;
};

const Person* Find(const Frame& frame, XnUserID id) {
    for (int i = 0; i < frame.count; i++) {
        if (frame.people[i].id == id) return &frame.people[i];
    }
    return NULL;
}

// What the nodes share: the depth node of their device, whose frames they follow, and the scene of its current frame.
class NiteNode : virtual public ModuleGenerator {
public:
    XnStatus Init(NodeInfoList* needed) {
        if (needed == NULL || needed->IsEmpty()) return XN_STATUS_MISSING_NEEDED_TREE;
        XnStatus status = (*needed->Begin()).GetInstance(m_depth);
        XnUInt64 device = 0;
        if (status == XN_STATUS_OK) status = m_depth.GetIntProperty(KINECT_DEVICE_PROPERTY, device);
        m_device = (int)device;
        m_frame.number = m_depth.GetFrameID();
        m_frame.count = 0;
        m_timestamp = m_depth.GetTimestamp();
        return status;
    }

    XnStatus StartGenerating() { m_generating = TRUE; return XN_STATUS_OK; }
    XnBool IsGenerating() { return m_generating; }
    void StopGenerating() { m_generating = FALSE; }
    // the depth node signals new data, and these nodes have it whenever it has
    XnStatus RegisterToGenerationRunningChange(XnModuleStateChangedHandler, void*, XnCallbackHandle& handle) { handle = NewHandle(); return XN_STATUS_OK; }
    void UnregisterFromGenerationRunningChange(XnCallbackHandle) {}
    XnStatus RegisterToNewDataAvailable(XnModuleStateChangedHandler, void*, XnCallbackHandle& handle) { handle = NewHandle(); return XN_STATUS_OK; }
    void UnregisterFromNewDataAvailable(XnCallbackHandle) {}
    XnBool IsNewDataAvailable(XnUInt64& timestamp) {
        if (m_depth.IsNewDataAvailable(&timestamp)) return TRUE;
        timestamp = m_depth.GetTimestamp();
        return m_depth.GetFrameID() != m_frame.number;
    }
    XnStatus UpdateData() {
        XnUInt32 number = m_depth.GetFrameID();
        if (number != m_frame.number) {
            Frame previous = m_frame;
            sceneAt(number, m_device, m_frame);
            // a mirrored depth map turns the scene's X around, as it does for NITE
            m_mirrored = m_depth.GetMirrorCap().IsMirrored();
            if (m_mirrored) MirrorX(m_frame);
            m_timestamp = m_depth.GetTimestamp();
            m_labelled = false;
            Follow(previous);
        }
        return XN_STATUS_OK;
    }
    XnUInt32 GetDataSize() { return 0; }
    XnUInt64 GetTimestamp() { return m_timestamp; }
    XnUInt32 GetFrameID() { return m_frame.number; }

protected:
    // the events of the frame just computed
    virtual void Follow(const Frame& previous) = 0;
    float Time() { return m_timestamp / 1e6f; }
    // the user id of each pixel of the current frame
    const XnLabel* Labels() {
        if (!m_labelled) {
            m_depthMap.resize(XRES * YRES);
            m_labels.resize(XRES * YRES);
            Frame seen = m_frame;
            if (m_mirrored) MirrorX(seen);
            renderDepth(seen, &m_depthMap[0], &m_labels[0]);
            if (m_mirrored) {
                for (int y = 0; y < YRES; y++) std::reverse(&m_labels[y * XRES], &m_labels[(y + 1) * XRES]);
            }
            m_labelled = true;
        }
        return &m_labels[0];
    }

    Frame m_frame;

private:
    static void MirrorX(Frame& frame) {
        for (int i = 0; i < frame.count; i++) {
            Person& p = frame.people[i];
            p.com.X = -p.com.X;
            for (XnPoint3D& joint : p.joints) joint.X = -joint.X;
        }
    }

    DepthGenerator m_depth;
    bool m_mirrored = false;
    int m_device = 0;
    XnUInt64 m_timestamp = 0;
    XnBool m_generating = FALSE;
    bool m_labelled = false;
    std::vector<XnDepthPixel> m_depthMap;
    std::vector<XnLabel> m_labels;
};

class NiteUser : public NiteNode, virtual public ModuleUserGenerator, public ModuleSkeletonInterface, public ModulePoseDetectionInteface {
public:
    NiteUser() { SetSkeletonProfile(XN_SKEL_PROFILE_ALL); }

    XnBool IsCapabilitySupported(const XnChar* name) {
        return strcmp(name, XN_CAPABILITY_SKELETON) == 0 || strcmp(name, XN_CAPABILITY_POSE_DETECTION) == 0;
    }
    ModuleSkeletonInterface* GetSkeletonInterface() { return this; }
    ModulePoseDetectionInteface* GetPoseDetectionInteface() { return this; }

    // users
    XnUInt16 GetNumberOfUsers() { return m_frame.count; }
    XnStatus GetUsers(XnUserID* users, XnUInt16& count) {
        count = std::min<XnUInt16>(count, m_frame.count);
        for (int i = 0; i < count; i++) users[i] = m_frame.people[i].id;
        return XN_STATUS_OK;
    }
    XnStatus GetCoM(XnUserID user, XnPoint3D& com) {
        const Person* person = Find(m_frame, user);
        if (person == NULL) return XN_STATUS_NO_SUCH_USER;
        com = person->com;
        return XN_STATUS_OK;
    }
    // like NITE, the pixels of all users whatever the user asked for
    XnStatus GetUserPixels(XnUserID, XnSceneMetaData* scene) {
        XnMapMetaData* map = scene->pMap;
        scene->pData = Labels();
        map->Res.X = map->FullRes.X = XRES;
        map->Res.Y = map->FullRes.Y = YRES;
        map->Offset.X = map->Offset.Y = 0;
        map->PixelFormat = XN_PIXEL_FORMAT_GRAYSCALE_16_BIT;
        map->nFPS = FPS;
        map->pOutput->nTimestamp = GetTimestamp();
        map->pOutput->nFrameID = m_frame.number;
        map->pOutput->nDataSize = XRES * YRES * sizeof(XnLabel);
        map->pOutput->bIsNew = TRUE;
        return XN_STATUS_OK;
    }
    XnStatus RegisterUserCallbacks(XnModuleUserHandler newUser, XnModuleUserHandler lostUser, void* cookie, XnCallbackHandle& handle) {
        handle = NewHandle();
        m_newUser.Add(newUser, cookie, handle);
        m_lostUser.Add(lostUser, cookie, handle);
        return XN_STATUS_OK;
    }
    void UnregisterUserCallbacks(XnCallbackHandle handle) {
        m_newUser.Remove(handle);
        m_lostUser.Remove(handle);
    }

    // skeleton
    XnBool IsJointAvailable(XnSkeletonJoint joint) {
        return std::find(std::begin(NITE_JOINTS), std::end(NITE_JOINTS), joint) != std::end(NITE_JOINTS);
    }
    XnStatus SetSkeletonProfile(XnSkeletonProfile profile) {
        if (profile < XN_SKEL_PROFILE_NONE || profile > XN_SKEL_PROFILE_HEAD_HANDS) return XN_STATUS_BAD_PARAM;
        for (XnSkeletonJoint j : NITE_JOINTS) {
            bool upper = j <= XN_SKEL_RIGHT_HAND, lower = j == XN_SKEL_TORSO || j >= XN_SKEL_LEFT_HIP;
            bool headHands = j == XN_SKEL_HEAD || j == XN_SKEL_LEFT_HAND || j == XN_SKEL_RIGHT_HAND;
            m_active[j] = profile == XN_SKEL_PROFILE_ALL || (profile == XN_SKEL_PROFILE_UPPER && upper)
                || (profile == XN_SKEL_PROFILE_LOWER && lower) || (profile == XN_SKEL_PROFILE_HEAD_HANDS && headHands);
        }
        return XN_STATUS_OK;
    }
    XnBool IsJointActive(XnSkeletonJoint joint) { return joint > 0 && joint < 25 && m_active[joint]; }
    XnStatus GetSkeletonJointPosition(XnUserID user, XnSkeletonJoint joint, XnSkeletonJointPosition& position) {
        const Person* person = Find(m_frame, user);
        if (person == NULL) return XN_STATUS_NO_SUCH_USER;
        if (!IsTracking(user)) return XN_STATUS_USER_IS_NOT_BEING_TRACKED;
        if (!IsJointActive(joint)) return XN_STATUS_JOINT_IS_NOT_ACTIVE;
        position.position = person->joints[joint];
        // a joint out of the view is only guessed
        XnPoint3D pixel = toProjective(position.position);
        position.fConfidence = pixel.X >= 0 && pixel.X < XRES && pixel.Y >= 0 && pixel.Y < YRES ? 1.0f : 0.5f;
        return XN_STATUS_OK;
    }
    XnBool IsTracking(XnUserID user) { return m_tracking.count(user) > 0; }
    XnBool IsCalibrated(XnUserID user) { return m_calibrated.count(user) > 0; }
    XnBool IsCalibrating(XnUserID user) { return m_calibrating.count(user) > 0; }
    XnStatus RequestCalibration(XnUserID user, XnBool) {
        if (Find(m_frame, user) == NULL) return XN_STATUS_NO_SUCH_USER;
        m_calibrating[user] = CALIBRATION_FRAMES;
        return XN_STATUS_OK;
    }
    XnStatus SaveCalibrationDataToFile(XnUserID user, const XnChar* fileName) {
        if (!IsCalibrated(user)) return XN_STATUS_INVALID_OPERATION;
        FILE* file = fopen(fileName, "w");
        if (file == NULL) return XN_STATUS_OS_FILE_OPEN_FAILED;
        bool written = fputs(CALIBRATION_MARK, file) >= 0;
        return fclose(file) == 0 && written ? XN_STATUS_OK : XN_STATUS_OS_FILE_WRITE_FAILED;
    }
    XnStatus LoadCalibrationDataFromFile(XnUserID user, const XnChar* fileName) {
        if (Find(m_frame, user) == NULL) return XN_STATUS_NO_SUCH_USER;
        FILE* file = fopen(fileName, "r");
        if (file == NULL) return XN_STATUS_OS_FILE_NOT_FOUND;
        char mark[sizeof CALIBRATION_MARK] = "";
        fread(mark, 1, sizeof mark - 1, file);
        fclose(file);
        if (strcmp(mark, CALIBRATION_MARK) != 0) return XN_STATUS_CORRUPT_FILE;
        m_calibrated.insert(user);
        return XN_STATUS_OK;
    }
    XnStatus StartTracking(XnUserID user) {
        if (!IsCalibrated(user)) return XN_STATUS_INVALID_OPERATION;
        m_tracking.insert(user);
        return XN_STATUS_OK;
    }
    XnStatus StopTracking(XnUserID user) { m_tracking.erase(user); return XN_STATUS_OK; }
    XnBool NeedPoseForCalibration() { return TRUE; }
    XnStatus GetCalibrationPose(XnChar* pose) { strcpy(pose, "Psi"); return XN_STATUS_OK; }
    XnStatus SetSmoothing(XnFloat) { return XN_STATUS_OK; }
    XnStatus RegisterToCalibrationComplete(XnModuleCalibrationComplete handler, void* cookie, XnCallbackHandle& handle) {
        m_calibrationComplete.Add(handler, cookie, handle = NewHandle());
        return XN_STATUS_OK;
    }
    void UnregisterFromCalibrationComplete(XnCallbackHandle handle) { m_calibrationComplete.Remove(handle); }

    // pose detection
    XnUInt32 GetNumberOfPoses() { return 1; }
    XnStatus GetAvailablePoses(XnChar** names, XnUInt32& count) { return GetAllAvailablePoses(names, XN_MAX_NAME_LENGTH, count); }
    XnStatus GetAllAvailablePoses(XnChar** names, XnUInt32 length, XnUInt32& count) {
        if (count < 1) return XN_STATUS_OUTPUT_BUFFER_OVERFLOW;
        snprintf(names[0], length, "Psi");
        count = 1;
        return XN_STATUS_OK;
    }
    XnStatus StartPoseDetection(const XnChar* pose, XnUserID user) {
        if (strcmp(pose, "Psi") != 0) return XN_STATUS_NO_MATCH;
        if (Find(m_frame, user) == NULL) return XN_STATUS_NO_SUCH_USER;
        m_posing[user] = 0;
        return XN_STATUS_OK;
    }
    XnStatus StopPoseDetection(XnUserID user) { m_posing.erase(user); return XN_STATUS_OK; }
    XnStatus RegisterToPoseDetected(XnModulePoseDetectionCallback handler, void* cookie, XnCallbackHandle& handle) {
        m_poseDetected.Add(handler, cookie, handle = NewHandle());
        return XN_STATUS_OK;
    }
    void UnregisterFromPoseDetected(XnCallbackHandle handle) { m_poseDetected.Remove(handle); }
    // OpenNI registers to these on creating the node; only the detection is reported
    XnStatus RegisterToPoseDetectionInProgress(XnModulePoseDetectionInProgressCallback, void*, XnCallbackHandle& handle) { handle = NewHandle(); return XN_STATUS_OK; }
    void UnregisterFromPoseDetectionInProgress(XnCallbackHandle) {}
    XnStatus RegisterToOutOfPose(XnModulePoseDetectionCallback, void*, XnCallbackHandle& handle) { handle = NewHandle(); return XN_STATUS_OK; }
    void UnregisterFromOutOfPose(XnCallbackHandle) {}

    // not reached by the project
    XnStatus RegisterToUserExit(XnModuleUserHandler, void*, XnCallbackHandle&) { return XN_STATUS_NOT_IMPLEMENTED; }
    void UnregisterFromUserExit(XnCallbackHandle) {}
    XnStatus RegisterToUserReEnter(XnModuleUserHandler, void*, XnCallbackHandle&) { return XN_STATUS_NOT_IMPLEMENTED; }
    void UnregisterFromUserReEnter(XnCallbackHandle) {}
    XnBool IsProfileAvailable(XnSkeletonProfile profile) { return profile >= XN_SKEL_PROFILE_NONE && profile <= XN_SKEL_PROFILE_HEAD_HANDS; }
    XnStatus SetJointActive(XnSkeletonJoint, XnBool) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnStatus RegisterToJointConfigurationChange(XnModuleStateChangedHandler, void*, XnCallbackHandle&) { return XN_STATUS_NOT_IMPLEMENTED; }
    void UnregisterFromJointConfigurationChange(XnCallbackHandle) {}
    XnStatus EnumerateActiveJoints(XnSkeletonJoint*, XnUInt16&) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnStatus GetSkeletonJoint(XnUserID, XnSkeletonJoint, XnSkeletonJointTransformation&) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnStatus GetSkeletonJointOrientation(XnUserID, XnSkeletonJoint, XnSkeletonJointOrientation&) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnStatus AbortCalibration(XnUserID) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnStatus SaveCalibrationData(XnUserID, XnUInt32) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnStatus LoadCalibrationData(XnUserID, XnUInt32) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnStatus ClearCalibrationData(XnUInt32) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnBool IsCalibrationData(XnUInt32) { return FALSE; }
    XnStatus Reset(XnUserID) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnStatus RegisterCalibrationCallbacks(XnModuleCalibrationStart, XnModuleCalibrationEnd, void*, XnCallbackHandle&) { return XN_STATUS_NOT_IMPLEMENTED; }
    void UnregisterCalibrationCallbacks(XnCallbackHandle) {}
    XnStatus RegisterToCalibrationInProgress(XnModuleCalibrationInProgress, void*, XnCallbackHandle&) { return XN_STATUS_NOT_IMPLEMENTED; }
    void UnregisterFromCalibrationInProgress(XnCallbackHandle) {}
    XnStatus RegisterToCalibrationStart(XnModuleCalibrationStart, void*, XnCallbackHandle&) { return XN_STATUS_NOT_IMPLEMENTED; }
    void UnregisterFromCalibrationStart(XnCallbackHandle) {}
    XnStatus StopSinglePoseDetection(XnUserID, const XnChar*) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnStatus RegisterToPoseDetectionCallbacks(XnModulePoseDetectionCallback, XnModulePoseDetectionCallback, void*, XnCallbackHandle&) { return XN_STATUS_NOT_IMPLEMENTED; }
    void UnregisterFromPoseDetectionCallbacks(XnCallbackHandle) {}

protected:
    void Follow(const Frame& previous) {
        std::vector<XnUserID> lost, failed, detected, calibrated;
        for (int i = 0; i < previous.count; i++) {
            XnUserID id = previous.people[i].id;
            if (Find(m_frame, id) != NULL) continue;
            lost.push_back(id);
            if (m_calibrating.erase(id) > 0) failed.push_back(id);
            m_posing.erase(id);
            m_calibrated.erase(id);
            m_tracking.erase(id);
        }
        for (auto it = m_posing.begin(); it != m_posing.end();) {
            it->second = Find(m_frame, it->first)->psi ? it->second + 1 : 0;
            if (it->second < POSE_FRAMES) { ++it; continue; }
            detected.push_back(it->first);
            it = m_posing.erase(it);
        }
        for (auto it = m_calibrating.begin(); it != m_calibrating.end();) {
            if (--it->second > 0) { ++it; continue; }
            calibrated.push_back(it->first);
            m_calibrated.insert(it->first);
            it = m_calibrating.erase(it);
        }
        for (int i = 0; i < m_frame.count; i++) {
            if (Find(previous, m_frame.people[i].id) == NULL) m_newUser(m_frame.people[i].id);
        }
        for (XnUserID id : failed) m_calibrationComplete(id, XN_CALIBRATION_STATUS_NO_USER);
        for (XnUserID id : lost) m_lostUser(id);
        for (XnUserID id : detected) m_poseDetected("Psi", id);
        for (XnUserID id : calibrated) m_calibrationComplete(id, XN_CALIBRATION_STATUS_OK);
    }

private:
    bool m_active[25] = {};
    std::map<XnUserID, int> m_posing;       // users whose pose is looked for: frames in the pose
    std::map<XnUserID, int> m_calibrating;  // frames left until the calibration ends
    std::set<XnUserID> m_calibrated, m_tracking;
    Callbacks<XnModuleUserHandler> m_newUser, m_lostUser;
    Callbacks<XnModulePoseDetectionCallback> m_poseDetected;
    Callbacks<XnModuleCalibrationComplete> m_calibrationComplete;
};

class NiteGesture : public NiteNode, virtual public ModuleGestureGenerator {
public:
    XnStatus AddGesture(const XnChar* name, XnBoundingBox3D*) {
        if (!IsGestureAvailable(name)) return XN_STATUS_NO_MATCH;
        m_waveActive = true;
        return XN_STATUS_OK;
    }
    XnStatus RemoveGesture(const XnChar* name) {
        if (!IsGestureAvailable(name)) return XN_STATUS_NO_MATCH;
        m_waveActive = false;
        return XN_STATUS_OK;
    }
    XnStatus EnumerateGestures(XnChar** names, XnUInt16& count) { return EnumerateAllGestures(names, XN_MAX_NAME_LENGTH, count); }
    XnStatus EnumerateAllGestures(XnChar** names, XnUInt32 length, XnUInt16& count) {
        if (count < 1) return XN_STATUS_OUTPUT_BUFFER_OVERFLOW;
        snprintf(names[0], length, "Wave");
        count = 1;
        return XN_STATUS_OK;
    }
    XnBool IsGestureAvailable(const XnChar* name) { return strcmp(name, "Wave") == 0; }
    XnBool IsGestureProgressSupported(const XnChar*) { return FALSE; }
    XnStatus RegisterGestureCallbacks(XnModuleGestureRecognized recognized, XnModuleGestureProgress, void* cookie, XnCallbackHandle& handle) {
        m_recognized.Add(recognized, cookie, handle = NewHandle());
        return XN_STATUS_OK;
    }
    void UnregisterGestureCallbacks(XnCallbackHandle handle) { m_recognized.Remove(handle); }

    // not reached by the project
    XnStatus GetActiveGestures(XnChar**, XnUInt16&) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnStatus GetAllActiveGestures(XnChar**, XnUInt32, XnUInt16&) { return XN_STATUS_NOT_IMPLEMENTED; }
    XnStatus RegisterToGestureChange(XnModuleStateChangedHandler, void*, XnCallbackHandle&) { return XN_STATUS_NOT_IMPLEMENTED; }
    void UnregisterFromGestureChange(XnCallbackHandle) {}
    XnStatus RegisterToGestureIntermediateStageCompleted(XnModuleGestureIntermediateStageCompleted, void*, XnCallbackHandle&) { return XN_STATUS_NOT_IMPLEMENTED; }
    void UnregisterFromGestureIntermediateStageCompleted(XnCallbackHandle) {}
    XnStatus RegisterToGestureReadyForNextIntermediateStage(XnModuleGestureReadyForNextIntermediateStage, void*, XnCallbackHandle&) { return XN_STATUS_NOT_IMPLEMENTED; }
    void UnregisterFromGestureReadyForNextIntermediateStage(XnCallbackHandle) {}

protected:
    // a wave is recognized on its first frame, at the waving (right) hand
    void Follow(const Frame& previous) {
        if (!m_waveActive) return;
        std::vector<XnPoint3D> waves;
        for (int i = 0; i < m_frame.count; i++) {
            const Person& person = m_frame.people[i];
            const Person* before = Find(previous, person.id);
            if (person.waving && (before == NULL || !before->waving)) waves.push_back(person.joints[XN_SKEL_RIGHT_HAND]);
        }
        for (const XnPoint3D& hand : waves) m_recognized("Wave", &hand, &hand);
    }

private:
    bool m_waveActive = false;
    Callbacks<XnModuleGestureRecognized> m_recognized;
};

class NiteHands : public NiteNode, virtual public ModuleHandsGenerator {
public:
    XnStatus RegisterHandCallbacks(XnModuleHandCreate create, XnModuleHandUpdate update, XnModuleHandDestroy destroy, void* cookie, XnCallbackHandle& handle) {
        handle = NewHandle();
        m_create.Add(create, cookie, handle);
        m_update.Add(update, cookie, handle);
        m_destroy.Add(destroy, cookie, handle);
        return XN_STATUS_OK;
    }
    void UnregisterHandCallbacks(XnCallbackHandle handle) {
        m_create.Remove(handle);
        m_update.Remove(handle);
        m_destroy.Remove(handle);
    }
    // starts and stops take effect on the next frame
    XnStatus StopTracking(XnUserID hand) {
        if (m_hands.count(hand) == 0) return XN_STATUS_NO_SUCH_USER;
        m_stops.insert(hand);
        return XN_STATUS_OK;
    }
    XnStatus StopTrackingAll() {
        for (const auto& hand : m_hands) m_stops.insert(hand.first);
        return XN_STATUS_OK;
    }
    XnStatus StartTracking(const XnPoint3D& position) { m_starts.push_back(position); return XN_STATUS_OK; }
    XnStatus SetSmoothing(XnFloat) { return XN_STATUS_OK; }

protected:
    void Follow(const Frame&) {
        std::vector<XnUserID> destroyed, updated, created;
        for (auto it = m_hands.begin(); it != m_hands.end();) {
            if (Find(m_frame, it->second.person) != NULL && m_stops.count(it->first) == 0) { updated.push_back(it->first); ++it; continue; }
            destroyed.push_back(it->first);
            it = m_hands.erase(it);
        }
        m_stops.clear();
        // each start becomes a hand at the nearest hand of the people in view
        for (const XnPoint3D& start : m_starts) {
            Hand nearest = {0, XN_SKEL_RIGHT_HAND};
            float best = INFINITY;
            for (int i = 0; i < m_frame.count; i++) {
                for (XnSkeletonJoint joint : {XN_SKEL_LEFT_HAND, XN_SKEL_RIGHT_HAND}) {
                    const XnPoint3D& p = m_frame.people[i].joints[joint];
                    float distance = std::hypot(p.X - start.X, p.Y - start.Y, p.Z - start.Z);
                    if (distance < best) { best = distance; nearest = {m_frame.people[i].id, joint}; }
                }
            }
            if (nearest.person == 0) continue;
            m_hands[++m_lastHand] = nearest;
            created.push_back(m_lastHand);
        }
        m_starts.clear();
        float time = Time();
        for (XnUserID id : destroyed) m_destroy(id, time);
        for (XnUserID id : updated) m_update(id, Position(id), time);
        for (XnUserID id : created) m_create(id, Position(id), time);
    }

private:
    struct Hand { XnUserID person; XnSkeletonJoint joint; };
    const XnPoint3D* Position(XnUserID id) {
        const Hand& hand = m_hands[id];
        return &Find(m_frame, hand.person)->joints[hand.joint];
    }

    std::map<XnUserID, Hand> m_hands;
    std::vector<XnPoint3D> m_starts;
    std::set<XnUserID> m_stops;
    XnUserID m_lastHand = 0;
    Callbacks<XnModuleHandCreate> m_create;
    Callbacks<XnModuleHandUpdate> m_update;
    Callbacks<XnModuleHandDestroy> m_destroy;
};

class NiteScene : public NiteNode, virtual public ModuleSceneAnalyzer {
public:
    XnUInt32 GetSupportedMapOutputModesCount() { return 1; }
    XnStatus GetSupportedMapOutputModes(XnMapOutputMode modes[], XnUInt32& count) {
        if (count < 1) return XN_STATUS_OUTPUT_BUFFER_OVERFLOW;
        count = 1;
        return GetMapOutputMode(modes[0]);
    }
    XnStatus SetMapOutputMode(const XnMapOutputMode& mode) {
        return mode.nXRes == XRES && mode.nYRes == YRES && mode.nFPS == FPS ? XN_STATUS_OK : XN_STATUS_BAD_PARAM;
    }
    XnStatus GetMapOutputMode(XnMapOutputMode& mode) {
        mode.nXRes = XRES;
        mode.nYRes = YRES;
        mode.nFPS = FPS;
        return XN_STATUS_OK;
    }
    // the one mode never changes
    XnStatus RegisterToMapOutputModeChange(XnModuleStateChangedHandler, void*, XnCallbackHandle& handle) { handle = NewHandle(); return XN_STATUS_OK; }
    void UnregisterFromMapOutputModeChange(XnCallbackHandle) {}
    XnUInt32 GetDataSize() { return XRES * YRES * sizeof(XnLabel); }
    const XnLabel* GetLabelMap() { return Labels(); }
    XnStatus GetFloor(XnPlane3D& plane) { plane = floorPlane(); return XN_STATUS_OK; }

protected:
    void Follow(const Frame&) {}
};

// like NITE, one node per depth node, which it needs
template <class Node, XnProductionNodeType TYPE> class Exported : public ModuleExportedProductionNode {
public:
    void GetDescription(XnProductionNodeDescription* description) {
        description->Type = TYPE;
        strcpy(description->strVendor, "Prisaro");
        strcpy(description->strName, "NiteStandIn");
        description->Version = {1, 0, 0, 0};
    }
    XnStatus EnumerateProductionTrees(Context& context, NodeInfoList& trees, EnumerationErrors* errors) {
        NodeInfoList depths;
        XnStatus status = context.EnumerateProductionTrees(XN_NODE_TYPE_DEPTH, NULL, depths, errors);
        XN_IS_STATUS_OK(status);
        XnProductionNodeDescription description;
        GetDescription(&description);
        for (NodeInfoList::Iterator it = depths.Begin(); it != depths.End(); ++it) {
            NodeInfo depth = *it;
            NodeInfoList needed;
            status = needed.AddNode(depth);
            XN_IS_STATUS_OK(status);
            status = trees.Add(description, NULL, &needed);
            XN_IS_STATUS_OK(status);
        }
        return XN_STATUS_OK;
    }
    XnStatus Create(Context&, const XnChar*, const XnChar*, NodeInfoList* needed, const XnChar*, ModuleProductionNode** instance) {
        Node* node = new Node;
        XnStatus status = node->Init(needed);
        if (status != XN_STATUS_OK) {
            delete node;
            return status;
        }
        *instance = node;
        return XN_STATUS_OK;
    }
    void Destroy(ModuleProductionNode* instance) { delete instance; }
};

typedef Exported<NiteUser, XN_NODE_TYPE_USER> ExportedUser;
typedef Exported<NiteGesture, XN_NODE_TYPE_GESTURE> ExportedGesture;
typedef Exported<NiteHands, XN_NODE_TYPE_HANDS> ExportedHands;
typedef Exported<NiteScene, XN_NODE_TYPE_SCENE> ExportedScene;

// into the module of KinectModule.cpp, which install.sh links first so that it exists by now
XN_EXPORT_USER(ExportedUser)
XN_EXPORT_GESTURE(ExportedGesture)
XN_EXPORT_HANDS(ExportedHands)
XN_EXPORT_SCENE(ExportedScene)

}
