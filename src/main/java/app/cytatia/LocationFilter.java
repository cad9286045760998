package app.cytatia;

/** The fix filter LocationClient holds; LocationClient calls none of its members. */
class LocationFilter {
}
