#!/bin/sh
# Stand-in media for the backend stand-in, written for this project: a 30 s test pattern with a tone (long enough for the player's keys and panels),
# made here with Debian's ffmpeg (apt-get install ffmpeg). Served as MP4 and as HLS by the stand-in.
set -e
cd "$(dirname "$0")"
ffmpeg -loglevel error -y -f lavfi -i testsrc=size=320x180:rate=15:duration=30 -f lavfi -i sine=frequency=440:duration=30 \
  -c:v libx264 -profile:v baseline -pix_fmt yuv420p -b:v 40k -c:a aac -b:a 32k -shortest -movflags +faststart sample.mp4
mkdir -p hls
ffmpeg -loglevel error -y -i sample.mp4 -c copy -hls_time 2 -hls_playlist_type vod -hls_segment_filename 'hls/seg%d.ts' hls/index.m3u8
