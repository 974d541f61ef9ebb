/*
 * Declares two traits, StreamCommandApiOps and AutoSubscriberApiOps, neither having any members.
 */
package dev.naoh.lettucef.streams

trait StreamCommandApiOps

trait AutoSubscriberApiOps
