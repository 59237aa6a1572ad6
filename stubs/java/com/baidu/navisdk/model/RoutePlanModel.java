/* Stand-in for the Baidu navigation SDK: a planned route, from its start node to its end node. */
package com.baidu.navisdk.model;

import android.content.Context;

import com.baidu.navisdk.model.datastruct.RoutePlanNode;

public class RoutePlanModel {
    private final RoutePlanNode mStartNode;
    private final RoutePlanNode mEndNode;

    public RoutePlanModel(RoutePlanNode startNode, RoutePlanNode endNode) {
        mStartNode = startNode;
        mEndNode = endNode;
    }

    public RoutePlanNode getStartNode() {
        return mStartNode;
    }

    public RoutePlanNode getEndNode() {
        return mEndNode;
    }

    public String getStartName(Context context, boolean withDescription) {
        return mStartNode.getName();
    }

    public String getEndName(Context context, boolean withDescription) {
        return mEndNode.getName();
    }
}
