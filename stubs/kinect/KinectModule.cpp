// Stand-in for the Kinect: an OpenNI module offering two Kinect devices and their depth and image nodes.
#include <XnModuleCppRegistratration.h>
#include <XnEventT.h>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <cmath>
#include <cstring>
#include <thread>
#include <vector>

#include "Scene.h"

XN_EXPORT_MODULE(Module)

namespace kinect_module {

using namespace kinect;

const XnChar VENDOR[] = "Prisaro";
const XnChar NAME[] = "KinectStandIn";
const XnChar* const CREATION_INFO[2] = {"045e/02ae@1/5", "045e/02ae@1/6"};
const XnChar* const SERIAL[2] = {"A00364913416107A", "A00367A19548105A"};
const XnMapOutputMode MODE = {XRES, YRES, FPS};

#define NO_CHANGE_EVENT(Name)                                                                          \
    XnStatus RegisterTo##Name(XnModuleStateChangedHandler, void*, XnCallbackHandle& hCallback) {       \
        hCallback = NULL;                                                                              \
        return XN_STATUS_OK;                                                                           \
    }                                                                                                  \
    void UnregisterFrom##Name(XnCallbackHandle) {}

XnStatus copyString(const XnChar* value, XnChar* buffer, XnUInt32& size) {
    XnUInt32 length = strlen(value);
    if (length >= size) return XN_STATUS_OUTPUT_BUFFER_OVERFLOW;
    memcpy(buffer, value, length + 1);
    size = length;
    return XN_STATUS_OK;
}

class Device : public virtual ModuleDevice, public virtual ModuleDeviceIdentificationInterface {
public:
    explicit Device(int device) : device(device) {}
    XnBool IsCapabilitySupported(const XnChar* cap) { return strcmp(cap, XN_CAPABILITY_DEVICE_IDENTIFICATION) == 0; }
    ModuleDeviceIdentificationInterface* GetIdentificationInterface() { return this; }
    XnStatus GetDeviceName(XnChar* buffer, XnUInt32& size) { return copyString("Xbox NUI Camera", buffer, size); }
    XnStatus GetVendorSpecificData(XnChar* buffer, XnUInt32& size) { return copyString(CREATION_INFO[device], buffer, size); }
    XnStatus GetSerialNumber(XnChar* buffer, XnUInt32& size) { return copyString(SERIAL[device], buffer, size); }

private:
    const int device;
};

// a 640x480 map of the scene as a device sees it, a new frame every 1/30 s while generating
template <class Generator>
class Map : public virtual Generator, public virtual ModuleMirrorInterface, public virtual ModuleAlternativeViewPointInterface {
public:
    Map(int device, XnProductionNodeType viewpointType) : device(device), viewpointType(viewpointType) {}
    ~Map() { StopGenerating(); }

    XnBool IsCapabilitySupported(const XnChar* cap) {
        return strcmp(cap, XN_CAPABILITY_MIRROR) == 0 || strcmp(cap, XN_CAPABILITY_ALTERNATIVE_VIEW_POINT) == 0;
    }
    ModuleMirrorInterface* GetMirrorInterface() { return this; }
    ModuleAlternativeViewPointInterface* GetAlternativeViewPointInterface() { return this; }

    XnStatus StartGenerating() {
        if (!generating.exchange(true)) ticker = std::thread(&Map::tick, this);
        return XN_STATUS_OK;
    }
    XnBool IsGenerating() { return generating; }
    void StopGenerating() {
        generating = false;
        if (ticker.joinable()) ticker.join();
    }
    NO_CHANGE_EVENT(GenerationRunningChange)
    XnStatus RegisterToNewDataAvailable(XnModuleStateChangedHandler handler, void* cookie, XnCallbackHandle& hCallback) {
        return newData.Register(handler, cookie, hCallback);
    }
    void UnregisterFromNewDataAvailable(XnCallbackHandle hCallback) { newData.Unregister(hCallback); }
    XnBool IsNewDataAvailable(XnUInt64& timestamp) {
        timestamp = timestampOf(frames);
        return pending;
    }
    XnStatus UpdateData() {
        if (pending.exchange(false)) {
            frameId = frames++;
            render();
        }
        return XN_STATUS_OK;
    }
    XnUInt32 GetDataSize() { return XRES * YRES * this->GetBytesPerPixel(); }
    XnUInt64 GetTimestamp() { return timestampOf(frameId); }
    XnUInt32 GetFrameID() { return frameId; }

    XnUInt32 GetSupportedMapOutputModesCount() { return 1; }
    XnStatus GetSupportedMapOutputModes(XnMapOutputMode modes[], XnUInt32& count) {
        if (count < 1) return XN_STATUS_OUTPUT_BUFFER_OVERFLOW;
        modes[0] = MODE;
        count = 1;
        return XN_STATUS_OK;
    }
    XnStatus SetMapOutputMode(const XnMapOutputMode& mode) {
        bool same = mode.nXRes == MODE.nXRes && mode.nYRes == MODE.nYRes && mode.nFPS == MODE.nFPS;
        return same ? XN_STATUS_OK : (XnStatus)XN_STATUS_BAD_PARAM;
    }
    XnStatus GetMapOutputMode(XnMapOutputMode& mode) {
        mode = MODE;
        return XN_STATUS_OK;
    }
    NO_CHANGE_EVENT(MapOutputModeChange)

    XnStatus SetMirror(XnBool on) {
        mirror = on;
        return XN_STATUS_OK;
    }
    XnBool IsMirrored() { return mirror; }
    NO_CHANGE_EVENT(MirrorChange)

    // both maps come from the same virtual camera, so one's viewpoint is already the other's
    XnBool IsViewPointSupported(ProductionNode& other) {
        NodeInfo info = other.GetInfo();
        return info.GetDescription().Type == viewpointType && strcmp(info.GetDescription().strVendor, VENDOR) == 0 &&
               strcmp(info.GetCreationInfo(), CREATION_INFO[device]) == 0;
    }
    XnStatus SetViewPoint(ProductionNode& other) {
        if (!IsViewPointSupported(other)) return XN_STATUS_BAD_PARAM;
        viewpoint = true;
        return XN_STATUS_OK;
    }
    XnBool IsViewPointAs(ProductionNode& other) { return viewpoint && IsViewPointSupported(other); }
    XnStatus ResetViewPoint() {
        viewpoint = false;
        return XN_STATUS_OK;
    }
    NO_CHANGE_EVENT(ViewPointChange)

protected:
    // draws the scene of frame frameId into the map
    virtual void render() = 0;
    template <class Pixel>
    void mirrorRows(Pixel* map) {
        if (!mirror) return;
        for (int y = 0; y < YRES; y++) std::reverse(map + y * XRES, map + (y + 1) * XRES);
    }

    const int device;
    XnUInt32 frameId = 0;

private:
    static XnUInt64 timestampOf(XnUInt32 frame) { return (XnUInt64)frame * 1000000 / FPS; }
    void tick() {
        auto next = std::chrono::steady_clock::now();
        while (generating) {
            next += std::chrono::microseconds(1000000 / FPS);
            std::this_thread::sleep_until(next);
            pending = true;
            newData.Raise();
        }
    }

    const XnProductionNodeType viewpointType;
    XnUInt32 frames = 0;
    std::atomic<bool> generating{false}, pending{false};
    std::thread ticker;
    XnEventNoArgs newData;
    bool mirror = false, viewpoint = false;
};

class Depth : public Map<ModuleDepthGenerator> {
public:
    explicit Depth(int device) : Map(device, XN_NODE_TYPE_IMAGE), depth(XRES * YRES) { render(); }
    XnDepthPixel* GetDepthMap() { return depth.data(); }
    XnDepthPixel GetDeviceMaxDepth() { return MAX_DEPTH; }
    void GetFieldOfView(XnFieldOfView& fov) {
        fov.fHFOV = 2 * std::atan(XRES / 2 / FOCAL);
        fov.fVFOV = 2 * std::atan(YRES / 2 / FOCAL);
    }
    NO_CHANGE_EVENT(FieldOfViewChange)
    XnStatus GetIntProperty(const XnChar* name, XnUInt64& value) const {
        if (strcmp(name, KINECT_DEVICE_PROPERTY) != 0) return XN_STATUS_NO_MATCH;
        value = device;
        return XN_STATUS_OK;
    }

private:
    void render() {
        Frame frame;
        sceneAt(frameId, device, frame);
        renderDepth(frame, depth.data(), NULL);
        mirrorRows(depth.data());
    }
    std::vector<XnDepthPixel> depth;
};

class Image : public Map<ModuleImageGenerator> {
public:
    explicit Image(int device) : Map(device, XN_NODE_TYPE_DEPTH), image(XRES * YRES) { render(); }
    XnUInt8* GetImageMap() { return (XnUInt8*)image.data(); }
    XnBool IsPixelFormatSupported(XnPixelFormat format) { return format == XN_PIXEL_FORMAT_RGB24; }
    XnStatus SetPixelFormat(XnPixelFormat format) { return IsPixelFormatSupported(format) ? XN_STATUS_OK : (XnStatus)XN_STATUS_BAD_PARAM; }
    XnPixelFormat GetPixelFormat() { return XN_PIXEL_FORMAT_RGB24; }
    NO_CHANGE_EVENT(PixelFormatChange)

private:
    void render() {
        Frame frame;
        sceneAt(frameId, device, frame);
        renderImage(frame, image.data());
        mirrorRows(image.data());
    }
    std::vector<XnRGB24Pixel> image;
};

// the devices stand alone; every other node needs one device, so there is one of each per device
template <class Node, XnProductionNodeType TYPE>
class Exported : public ModuleExportedProductionNode {
public:
    void GetDescription(XnProductionNodeDescription* description) {
        description->Type = TYPE;
        strcpy(description->strVendor, VENDOR);
        strcpy(description->strName, NAME);
        description->Version = {1, 0, 0, 0};
    }
    XnStatus EnumerateProductionTrees(Context& context, NodeInfoList& trees, EnumerationErrors* errors) {
        XnProductionNodeDescription description;
        GetDescription(&description);
        if (TYPE == XN_NODE_TYPE_DEVICE) {
            for (const XnChar* info : CREATION_INFO) {
                XnStatus status = trees.Add(description, info, NULL);
                XN_IS_STATUS_OK(status);
            }
            return XN_STATUS_OK;
        }
        Query query;
        query.SetVendor(VENDOR);
        query.SetName(NAME);
        NodeInfoList devices;
        XnStatus status = context.EnumerateProductionTrees(XN_NODE_TYPE_DEVICE, &query, devices, errors);
        XN_IS_STATUS_OK(status);
        for (NodeInfoList::Iterator it = devices.Begin(); it != devices.End(); ++it) {
            NodeInfoList needed;
            status = needed.AddNodeFromAnotherList(it);
            XN_IS_STATUS_OK(status);
            status = trees.Add(description, (*it).GetCreationInfo(), &needed);
            XN_IS_STATUS_OK(status);
        }
        return XN_STATUS_OK;
    }
    XnStatus Create(Context&, const XnChar*, const XnChar* creationInfo, NodeInfoList*, const XnChar*,
                    ModuleProductionNode** instance) {
        for (int device = 0; device < 2; device++) {
            if (strcmp(creationInfo, CREATION_INFO[device]) == 0) {
                *instance = new Node(device);
                return XN_STATUS_OK;
            }
        }
        return XN_STATUS_NO_MATCH;
    }
    void Destroy(ModuleProductionNode* instance) { delete instance; }
};

typedef Exported<Device, XN_NODE_TYPE_DEVICE> ExportedDevice;
typedef Exported<Depth, XN_NODE_TYPE_DEPTH> ExportedDepth;
typedef Exported<Image, XN_NODE_TYPE_IMAGE> ExportedImage;

XN_EXPORT_DEVICE(ExportedDevice)
XN_EXPORT_DEPTH(ExportedDepth)
XN_EXPORT_IMAGE(ExportedImage)

}  // namespace kinect_module
