package com.minonia.mct.android.ui.launcher;

/**
 * Runs startP2PPairing with the connection type and transfer mode given to the helper.
 */
class MctP2PHelper$1
  implements Runnable
{
  final MctP2PHelper helper;
  final String connectionType;
  final String transferMode;
  
  MctP2PHelper$1(MctP2PHelper helper, String connectionType, String transferMode)
  {
    this.helper = helper;
    this.connectionType = connectionType;
    this.transferMode = transferMode;
  }
  
  @Override
  public void run()
  {
    helper.startP2PPairing(connectionType, transferMode);
  }
}
