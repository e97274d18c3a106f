/*
 * Assignment states decoded from a server reply, with Unknown meaning none seen yet.
 */
package za.co.raldevex.android.forms.net;

enum AssignmentStatus {
  NotAssigned,
  AssignmentPending,
  Assigned,
  Unknown
}
