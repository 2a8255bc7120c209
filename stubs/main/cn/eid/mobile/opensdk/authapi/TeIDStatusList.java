// Stand-in for the phone eID SDK (auth API): the list of the phone's eIDs.
package cn.eid.mobile.opensdk.authapi;

import java.util.ArrayList;
import java.util.List;

public class TeIDStatusList {
    public List<TeIDStatus> statusList = new ArrayList<>();
}
