/*
 * Final class that implements TransferContext.Callback with no members.
 */
package app.loader;

final class CallbackAdapter
  implements TransferContext.Callback
{}
