package com.prilezo.english;

/** What a TrackInfo belongs to. */
interface TrackInfoOwner {
}
