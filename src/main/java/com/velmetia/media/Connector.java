/*
 * Forwards results from one input Source to one output Source. The connector subscribes itself to
 * its input's listeners and passes each accepted result to the output's Process, together with
 * itself.
 */
package com.velmetia.media;

public class Connector implements SourceEvents, Comparable
{
    protected Source Input;
    protected Source Output;

    public Connector(Source input, Source output)
    {
        ChangeInput(input);
        ChangeOutput(output);
    }

    /**
     * Unsubscribes from the old input first, so a replaced input stops feeding this connector;
     * passing null leaves it unsubscribed.
     */
    public void ChangeInput(Source input)
    {
        if (Input != null)
        {
            Input.RemoveEventListener(this);
        }

        Input = input;

        if (Input != null)
        {
            Input.AddEventListener(this);
        }
    }

    public void ChangeOutput(Source output)
    {
        Output = output;
    }

    @Override
    public final void InputResult(Resultant result, Source input)
    {
        try
        {
            // Results are matched by source name, and exceptions from Process are logged rather
            // than rethrown.
            if (input.SourceDescription.Name.compareTo(Input.SourceDescription.Name) == 0)
            {
                if (Output != null)
                {
                    Output.Process(result, this);
                }
            }
        }
        catch (Exception ex)
        {
            Source.LogException(ex);
        }
    }

    @Override
    public int compareTo(Object input) {

        return this.toString().compareTo(input.toString());
    }

    @Override
    public String toString()
    {
        String str = (Input != null) ? Input.SourceDescription.Name : "";
        // Input "Mic" with output "Enc" gives "Mic|Enc", without an output just "Mic", and without
        // an input "|Enc"; compareTo orders connectors by this string.
        str += (Output != null) ? "|" + Output.SourceDescription.Name : "";
        return str;
    }

    public String GetInputName()
    {
        return (Input != null) ? Input.SourceDescription.Name : "";
    }

    public String GetOutputName()
    {
        return (Output != null) ? Output.SourceDescription.Name : "";
    }

}
