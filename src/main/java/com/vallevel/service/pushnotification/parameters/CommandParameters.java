package com.vallevel.service.pushnotification.parameters;

import java.util.ArrayList;

/**
 * A specific command received by push: its type, its id and its arguments.
 */
public class CommandParameters {
    public int code;
    public String text;
    public int priority;
    public ArrayList<String> arguments;
}
