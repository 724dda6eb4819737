package com.obmelix.nada.adzan.kids;

// How remote tracks are played: streamed from the network, or downloaded first
public enum PlayerType
{
    STREAM,
    DOWNLOAD
}
