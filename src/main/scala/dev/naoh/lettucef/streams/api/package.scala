/*
 * Merges the stream command and auto-subscriber operations into one importable package object.
 */
package dev.naoh.lettucef.streams

package object api extends StreamCommandApiOps with AutoSubscriberApiOps
