// Stand-in for the Kinect and its NITE middleware: the room and the visitors both stand-in sensors see, computed for every frame.
#include "Scene.h"

#include <algorithm>
#include <cmath>
#include <vector>

namespace kinect {

namespace {

// the script of one visitor, in frames: the room stays empty, he walks in, stands, stands in the Psi pose,
// waves the right hand, holds it out opened and closed in turns, and walks out; then the next one comes
const int EMPTY = 15, WALK = 45, STAND = 15, PSI = 45, WAVE = 75, TURN = 45, TURNS = 4;
const int PSI_START = EMPTY + WALK + STAND;
const int WAVE_START = PSI_START + PSI;
const int OUT_START = WAVE_START + WAVE;
const int LEAVE_START = OUT_START + TURNS * TURN;
const int CYCLE = LEAVE_START + WALK;

const double FLOOR_Y = -1000, WALL_Z = 3500;
const double STAND_Z = 2000;        // where a visitor stands
const double SIDE = 1800;           // how far aside he comes from and goes to
const double HALF_WIDTH = 300;      // of a visitor, from his centre line
const double DEVICE_X[2] = {0, 300}; // where each device stands
const double HAND_Z = 1480;         // of the hand held out
const double ELBOW_BEHIND = 260;    // the elbow behind the held out hand, in line with it as device 0 sees it

struct V {
    double x, y, z;
};
V operator+(V a, V b) { return {a.x + b.x, a.y + b.y, a.z + b.z}; }
V operator-(V a, V b) { return {a.x - b.x, a.y - b.y, a.z - b.z}; }
V operator*(V a, double s) { return {a.x * s, a.y * s, a.z * s}; }
double dot(V a, V b) { return a.x * b.x + a.y * b.y + a.z * b.z; }
V fromPoint(const XnPoint3D& p) { return {p.X, p.Y, p.Z}; }
XnPoint3D toPoint(V v) { return {(XnFloat)v.x, (XnFloat)v.y, (XnFloat)v.z}; }

// the standing pose: x, y and z offset of the 15 NITE joints from a visitor's place
struct JointPlace {
    XnSkeletonJoint joint;
    V at;
};
const JointPlace STANDING[] = {
    {XN_SKEL_HEAD, {0, 620, 0}},          {XN_SKEL_NECK, {0, 470, 0}},
    {XN_SKEL_TORSO, {0, 220, 0}},
    {XN_SKEL_LEFT_SHOULDER, {-180, 430, 0}}, {XN_SKEL_RIGHT_SHOULDER, {180, 430, 0}},
    {XN_SKEL_LEFT_ELBOW, {-220, 140, 0}},    {XN_SKEL_RIGHT_ELBOW, {220, 140, 0}},
    {XN_SKEL_LEFT_HAND, {-235, -130, 0}},    {XN_SKEL_RIGHT_HAND, {235, -130, 0}},
    {XN_SKEL_LEFT_HIP, {-100, -70, 0}},      {XN_SKEL_RIGHT_HIP, {100, -70, 0}},
    {XN_SKEL_LEFT_KNEE, {-105, -520, 0}},    {XN_SKEL_RIGHT_KNEE, {105, -520, 0}},
    {XN_SKEL_LEFT_FOOT, {-110, -940, 0}},    {XN_SKEL_RIGHT_FOOT, {110, -940, 0}},
};

enum Material { WALL, FLOOR, SKIN, SHIRT, TROUSERS, SHOES };

// a body part: an ellipsoid (centre a, semi-axes axes) or a capsule (segment a-b, radius r)
struct Part {
    bool capsule;
    V a, b, axes;
    double r;
    Material material;
};

Part ellipsoid(V c, V axes, Material m) { return {false, c, c, axes, 0, m}; }
Part capsule(V a, V b, double r, Material m) { return {true, a, b, {0, 0, 0}, r, m}; }

// the parts of a visitor's body, from his joints; returns their count
int bodyParts(const Person& p, Part* out) {
    const XnPoint3D* j = p.joints;
    V head = fromPoint(j[XN_SKEL_HEAD]), neck = fromPoint(j[XN_SKEL_NECK]), torso = fromPoint(j[XN_SKEL_TORSO]);
    int n = 0;
    out[n++] = ellipsoid(head + V{0, 20, 0}, {80, 110, 95}, SKIN);
    out[n++] = capsule(neck, head, 45, SKIN);
    out[n++] = ellipsoid(torso + V{0, -30, 0}, {170, 270, 110}, SHIRT);
    out[n++] = capsule(fromPoint(j[XN_SKEL_LEFT_SHOULDER]), fromPoint(j[XN_SKEL_RIGHT_SHOULDER]), 60, SHIRT);
    out[n++] = capsule(fromPoint(j[XN_SKEL_LEFT_HIP]), fromPoint(j[XN_SKEL_RIGHT_HIP]), 85, TROUSERS);
    for (int side = 0; side < 2; side++) {
        int o = side * (XN_SKEL_RIGHT_SHOULDER - XN_SKEL_LEFT_SHOULDER);
        V shoulder = fromPoint(j[XN_SKEL_LEFT_SHOULDER + o]), elbow = fromPoint(j[XN_SKEL_LEFT_ELBOW + o]);
        V hand = fromPoint(j[XN_SKEL_LEFT_HAND + o]);
        o = side * (XN_SKEL_RIGHT_HIP - XN_SKEL_LEFT_HIP);
        V hip = fromPoint(j[XN_SKEL_LEFT_HIP + o]), knee = fromPoint(j[XN_SKEL_LEFT_KNEE + o]);
        V foot = fromPoint(j[XN_SKEL_LEFT_FOOT + o]);
        // the forearm ends at the wrist, a little behind the hand
        V forearm = elbow - hand;
        V wrist = hand + forearm * (60 / std::sqrt(dot(forearm, forearm)));
        out[n++] = capsule(shoulder, elbow, 45, SHIRT);
        out[n++] = capsule(elbow, wrist, 38, SHIRT);
        out[n++] = capsule(hip, knee, 75, TROUSERS);
        out[n++] = capsule(knee, foot, 55, TROUSERS);
        out[n++] = capsule(foot, foot + V{0, -20, -130}, 40, SHOES);
        if (side == 0 || !(p.handOut || p.waving)) {
            out[n++] = ellipsoid(hand, {45, 55, 35}, SKIN);
        } else if (!p.handOpen) {
            out[n++] = ellipsoid(hand, {48, 50, 42}, SKIN);       // a fist
        } else {
            // a flat palm facing the sensor, four fingers spread apart above it and the thumb aside
            out[n++] = ellipsoid(hand, {42, 45, 15}, SKIN);
            const double finger[4][3] = {{-27, -0.55, 70}, {-9, -0.18, 78}, {9, 0.18, 75}, {27, 0.55, 65}};
            for (const auto& f : finger) {
                V base = hand + V{f[0], 35, -5};
                out[n++] = capsule(base, base + V{std::sin(f[1]), std::cos(f[1]), 0} * f[2], 9, SKIN);
            }
            V thumb = hand + V{-30, -5, -5};
            out[n++] = capsule(thumb, thumb + V{-50, 25, 0}, 10, SKIN);
        }
    }
    return n;
}

// distance along the ray (dx, dy, 1) to the part, measured as depth (z), or -1 when missed
double hit(const Part& p, V d) {
    if (!p.capsule) {
        V o = {-p.a.x / p.axes.x, -p.a.y / p.axes.y, -p.a.z / p.axes.z};
        V e = {d.x / p.axes.x, d.y / p.axes.y, d.z / p.axes.z};
        double a = dot(e, e), b = dot(o, e), c = dot(o, o) - 1, h = b * b - a * c;
        return h < 0 ? -1 : (-b - std::sqrt(h)) / a;
    }
    double len = std::sqrt(dot(d, d));
    V rd = d * (1 / len), ba = p.b - p.a, oa = V{0, 0, 0} - p.a;
    double baba = dot(ba, ba), bard = dot(ba, rd), baoa = dot(ba, oa), rdoa = dot(rd, oa), oaoa = dot(oa, oa);
    double a = baba - bard * bard, b = baba * rdoa - baoa * bard, c = baba * oaoa - baoa * baoa - p.r * p.r * baba;
    double h = b * b - a * c;
    if (h < 0) return -1;
    double t = (-b - std::sqrt(h)) / a, y = baoa + t * bard;
    if (y <= 0 || y >= baba) {
        V oc = y <= 0 ? oa : V{0, 0, 0} - p.b;
        b = dot(rd, oc);
        h = b * b - dot(oc, oc) + p.r * p.r;
        if (h < 0) return -1;
        t = -b - std::sqrt(h);
    }
    return t / len;
}

// depth of every pixel and, where wanted, the visitor's id and the material seen there
void trace(const Frame& frame, XnDepthPixel* depth, XnLabel* labels, Material* material) {
    for (int v = 0; v < YRES; v++) {
        double z = v > YRES / 2 ? std::min(WALL_Z, -FLOOR_Y * FOCAL / (v - YRES / 2)) : WALL_Z;
        for (int u = 0; u < XRES; u++) {
            int i = v * XRES + u;
            depth[i] = (XnDepthPixel)std::lround(z);
            if (labels) labels[i] = 0;
            if (material) material[i] = z < WALL_Z ? FLOOR : WALL;
        }
    }
    Part parts[32];
    for (int k = 0; k < frame.count; k++) {
        const Person& person = frame.people[k];
        int n = bodyParts(person, parts);
        for (int q = 0; q < n; q++) {
            const Part& p = parts[q];
            // the pixels that the part's bounding sphere covers
            V c = p.capsule ? (p.a + p.b) * 0.5 : p.a;
            double r = p.capsule ? std::sqrt(dot(p.b - p.a, p.b - p.a)) / 2 + p.r
                                 : std::max(p.axes.x, std::max(p.axes.y, p.axes.z));
            double pr = FOCAL * r / (c.z - r) + 1;
            XnPoint3D cp = toProjective(toPoint(c));
            int u0 = std::max(0, (int)(cp.X - pr)), u1 = std::min(XRES - 1, (int)(cp.X + pr));
            int v0 = std::max(0, (int)(cp.Y - pr)), v1 = std::min(YRES - 1, (int)(cp.Y + pr));
            for (int v = v0; v <= v1; v++) {
                for (int u = u0; u <= u1; u++) {
                    double t = hit(p, {(u - XRES / 2) / FOCAL, -(v - YRES / 2) / FOCAL, 1});
                    int i = v * XRES + u;
                    if (t > 0 && t < depth[i]) {
                        depth[i] = (XnDepthPixel)std::lround(t);
                        if (labels) labels[i] = (XnLabel)person.id;
                        if (material) material[i] = p.material;
                    }
                }
            }
        }
    }
}

}  // namespace

void sceneAt(XnUInt32 number, int device, Frame& out) {
    out.number = number;
    out.count = 0;
    int k = number % CYCLE;
    if (k < EMPTY) return;
    double from = (number / CYCLE) % 2 ? 1 : -1;  // every other visitor comes from the right
    double x = 0, walked = -1;
    if (k < EMPTY + WALK) {
        walked = k - EMPTY;
        x = from * SIDE * (1 - walked / WALK);
    } else if (k >= LEAVE_START) {
        walked = k - LEAVE_START;
        x = -from * SIDE * walked / WALK;
    }
    V place = {x - DEVICE_X[device], 0, STAND_Z};
    if (std::fabs(place.x) - HALF_WIDTH > STAND_Z * (XRES / 2) / FOCAL) return;  // not in view

    Person& p = out.people[out.count++];
    p.id = number / CYCLE + 1;
    p.psi = k >= PSI_START && k < WAVE_START;
    p.waving = k >= WAVE_START && k < OUT_START;
    p.handOut = k >= OUT_START && k < LEAVE_START;
    p.handOpen = p.waving || (p.handOut && (k - OUT_START) / TURN % 2 == 0);

    V at[25] = {};
    for (const JointPlace& jp : STANDING) at[jp.joint] = jp.at;
    if (walked >= 0) {
        // legs and arms swing along the way, a step every half second
        double s = std::sin(2 * M_PI * walked / FPS);
        at[XN_SKEL_LEFT_KNEE].x += 90 * s;
        at[XN_SKEL_LEFT_FOOT].x += 180 * s;
        at[XN_SKEL_RIGHT_KNEE].x -= 90 * s;
        at[XN_SKEL_RIGHT_FOOT].x -= 180 * s;
        at[XN_SKEL_LEFT_HAND].x -= 60 * s;
        at[XN_SKEL_RIGHT_HAND].x += 60 * s;
    }
    if (p.psi) {
        at[XN_SKEL_LEFT_ELBOW] = {-470, 430, 0};
        at[XN_SKEL_LEFT_HAND] = {-470, 710, 0};
        at[XN_SKEL_RIGHT_ELBOW] = {470, 430, 0};
        at[XN_SKEL_RIGHT_HAND] = {470, 710, 0};
    }
    if (p.waving) {
        // the forearm up, swinging from side to side twice a second
        double a = 0.5 * std::sin(2 * M_PI * 2 * (k - WAVE_START) / FPS);
        at[XN_SKEL_RIGHT_ELBOW] = {440, 400, -60};
        at[XN_SKEL_RIGHT_HAND] = at[XN_SKEL_RIGHT_ELBOW] + V{std::sin(a), std::cos(a), 0} * 270;
    }
    if (p.handOut) {
        V hand = {230, 250, HAND_Z - STAND_Z};
        at[XN_SKEL_RIGHT_HAND] = hand;
        V seen = hand + V{x, 0, STAND_Z};  // as device 0 sees it
        at[XN_SKEL_RIGHT_ELBOW] = hand + seen * (ELBOW_BEHIND / seen.z);
    }

    V com = {0, 0, 0};
    for (int j = 0; j < 25; j++) p.joints[j] = {0, 0, 0};
    for (const JointPlace& jp : STANDING) {
        V w = place + at[jp.joint];
        p.joints[jp.joint] = toPoint(w);
        com = com + w * (1.0 / (sizeof(STANDING) / sizeof(STANDING[0])));
    }
    p.com = toPoint(com);
}

void renderDepth(const Frame& frame, XnDepthPixel* depth, XnLabel* labels) { trace(frame, depth, labels, nullptr); }

void renderImage(const Frame& frame, XnRGB24Pixel* image) {
    static const XnRGB24Pixel SHIRTS[] = {{200, 40, 40}, {40, 110, 200}, {50, 160, 70}, {220, 160, 30}};
    static const XnRGB24Pixel COLOURS[] = {{205, 195, 175}, {150, 120, 90}, {225, 180, 150}, {0, 0, 0}, {45, 55, 95}, {35, 30, 30}};
    std::vector<XnDepthPixel> depth(XRES * YRES);
    std::vector<XnLabel> labels(XRES * YRES);
    std::vector<Material> material(XRES * YRES);
    trace(frame, depth.data(), labels.data(), material.data());
    for (int i = 0; i < XRES * YRES; i++) {
        XnRGB24Pixel c = material[i] == SHIRT ? SHIRTS[labels[i] % 4] : COLOURS[material[i]];
        double z = depth[i], shade = 1.1 - z / 8000;
        if (material[i] == FLOOR) {
            // 50 cm tiles
            double x = (i % XRES - XRES / 2) * z / FOCAL;
            if (((int)std::floor(x / 500) + (int)std::floor(z / 500)) % 2) shade *= 0.85;
        }
        image[i] = {(XnUInt8)(c.nRed * shade), (XnUInt8)(c.nGreen * shade), (XnUInt8)(c.nBlue * shade)};
    }
}

XnPlane3D floorPlane() {
    XnPlane3D plane = {{0, 1, 0}, {0, (XnFloat)FLOOR_Y, 0}};
    return plane;
}

XnPoint3D toProjective(const XnPoint3D& p) {
    return {(XnFloat)(XRES / 2 + FOCAL * p.X / p.Z), (XnFloat)(YRES / 2 - FOCAL * p.Y / p.Z), p.Z};
}

XnPoint3D toRealWorld(const XnPoint3D& p) {
    return {(XnFloat)((p.X - XRES / 2) * p.Z / FOCAL), (XnFloat)(-(p.Y - YRES / 2) * p.Z / FOCAL), p.Z};
}

}  // namespace kinect
