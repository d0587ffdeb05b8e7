package app.playback

/** Why a playback load is started; LoadRequests.flagsForTrigger turns it into reload flags. */
enum class DownloadTrigger { Initial, LineSwitch, CastExit, EntitlementRefresh, AutoRecover, ManualRetry }
