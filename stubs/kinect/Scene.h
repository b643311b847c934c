// Stand-in for the Kinect and its NITE middleware, which can't be had here: the scene
// that both stand-in sensors see. Nothing is stored: every frame is computed from its number.
#ifndef KINECT_SCENE_H
#define KINECT_SCENE_H

#include <XnTypes.h>

namespace kinect {

const int XRES = 640;
const int YRES = 480;
const int FPS = 30;
const XnDepthPixel MAX_DEPTH = 10000;
// the projection that TrackingSensor uses
const double FOCAL = 575.81573;
const int MAX_PEOPLE = 2;
// general int property of the stand-in depth node: the index (0, 1) of its device
#define KINECT_DEVICE_PROPERTY "kinect.Device"

struct Person {
    XnUserID id;                // grows with every entry, never 0
    XnPoint3D com;              // centre of mass, real world mm
    XnPoint3D joints[25];       // by XnSkeletonJoint (1..24), real world mm; the 15 NITE joints are set
    bool psi;                   // stands in the "Psi" pose
    bool waving;                // waves the right hand
    bool handOut;               // holds the right hand out towards the sensor
    bool handOpen;              // the waving or held out hand is open (fingers apart), else a fist
};

struct Frame {
    XnUInt32 number;
    int count;                  // people in view
    Person people[MAX_PEOPLE];
};

// the scene of a frame as a device (0 or 1) sees it
void sceneAt(XnUInt32 number, int device, Frame& out);
// depth in mm of every pixel (640x480, 0 < depth < MAX_DEPTH); labels, when not null, the user id of each pixel or 0
void renderDepth(const Frame& frame, XnDepthPixel* depth, XnLabel* labels);
// RGB24 image of the same scene
void renderImage(const Frame& frame, XnRGB24Pixel* image);
// the floor plane in real world mm
XnPlane3D floorPlane();
// real world mm to projective pixels (x, y) and depth (z), and back
XnPoint3D toProjective(const XnPoint3D& p);
XnPoint3D toRealWorld(const XnPoint3D& p);

}

#endif
