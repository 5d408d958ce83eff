#!/usr/bin/env bash
# Makes the test media of the stand-in IPTV provider (stubs/ProviderStub.java) under stubs/media/,
# with Debian's ffmpeg. Run once: bash stubs/make-media.sh. The media is not committed.
#   live/NNN.ts        a 3-minute live loop cut into 4-second MPEG-TS segments (live TS, HLS, catch-up)
#   movie.mp4          a 150-second film or episode (faststart)
#   movie-multi.mp4    the same length with two audio tracks (spa, eng) and a mov_text subtitle track
set -euo pipefail
out="$(cd "$(dirname "$0")" && pwd)/media"
tmp="$out.tmp"
trap 'rm -rf "$tmp"' EXIT
rm -rf "$tmp"; mkdir -p "$tmp/live"
ff() { ffmpeg -v error -nostdin -y "$@"; }
x264=(-c:v libx264 -preset ultrafast -crf 30 -pix_fmt yuv420p)

# Live: key frames every 2 s so each 4-second segment starts on one.
ff -f lavfi -i testsrc2=s=640x360:r=25:d=180 -f lavfi -i sine=f=440:beep_factor=4:d=180 \
   "${x264[@]}" -g 50 -keyint_min 50 -sc_threshold 0 -c:a mp2 -b:a 64k \
   -f hls -hls_time 4 -hls_list_size 0 -hls_segment_filename "$tmp/live/%03d.ts" "$tmp/live/index.m3u8"
rm "$tmp/live/index.m3u8"

# Film or episode.
ff -f lavfi -i testsrc2=s=640x360:r=12:d=150,hue=h=240 -f lavfi -i sine=f=330:beep_factor=2:d=150 \
   "${x264[@]}" -g 24 -c:a aac -aac_coder fast -b:a 48k -movflags +faststart "$tmp/movie.mp4"

# Film with two audio tracks and a text subtitle track.
for ((i = 0; i < 30; i++)); do
  printf '%d\n00:%02d:%02d,000 --> 00:%02d:%02d,500\nSubtítulo número %d\n\n' \
    $((i + 1)) $((i * 5 / 60)) $((i * 5 % 60)) $((i * 5 / 60)) $((i * 5 % 60 + 4)) $((i + 1))
done > "$tmp/subs.srt"
ff -f lavfi -i testsrc2=s=640x360:r=12:d=150,hue=h=120 -f lavfi -i sine=f=440:d=150 \
   -f lavfi -i sine=f=660:d=150 -i "$tmp/subs.srt" -map 0:v -map 1:a -map 2:a -map 3:s \
   "${x264[@]}" -g 24 -c:a aac -aac_coder fast -b:a 48k -c:s mov_text \
   -metadata:s:a:0 language=spa -metadata:s:a:1 language=eng -metadata:s:s:0 language=spa \
   -movflags +faststart "$tmp/movie-multi.mp4"
rm "$tmp/subs.srt"

rm -rf "$out"; mv "$tmp" "$out"
echo "stubs/media ready: $(ls "$out/live" | wc -l) live segments, $(ls "$out" | grep -c mp4) films"
