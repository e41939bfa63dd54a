/*
 * Combines numeric variables from several sources with one aggregate function: sum, average,
 * median, minimum, maximum or count. For trees, it walks the first tree's structure, finds each
 * parameter by name in the other trees, and builds a matching AggregateNode tree that holds each
 * result and how many values produced it. For record arrays, it either combines the samples at the
 * same index across arrays or folds one array into a single record. In both record paths the
 * function is applied to the values and also to each record's count. All three public entry points
 * reach calculateFunction, which copies metadata from the first variable and stamps the latest
 * input timestamp.
 */
package org.melnolin.sn.io.record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Variable;

/**
 * This is class which carries out aggregated data calculations.
 */
public final class AggregateCalculation {

    /**
     * This method carries out raw data calculation and returns the SNTreeNode with calculated value.
     * 
     * @param treeNodes to be calculated.
     * @param aggregateFunction to use.
     * @param allowPartial should calculation be carried out if there are null records in given data.
     * @return SNTreeNode with calculated record.
     * 
     * @throws IllegalArgumentException if calculation cannot be carried out.
     * 
     */
    @Nonnull
    public static SNTreeNode resolveFunction(@Nonnull List<SNTreeNode> treeNodes,
                                             @Nonnull AggregateFunction aggregateFunction, boolean allowPartial) {
        Objects.requireNonNull(treeNodes);
        Objects.requireNonNull(aggregateFunction);
        // The root starts without a user object and traverseForCalculation fills it in. If the
        // first tree's root is neither a parameter nor a structure with children, the node is
        // returned with no user object.
        AggregateNode aggregateNode = new AggregateNode(null);
        // The first tree is the reference whose shape is copied. The list must not be empty,
        // because get(0) throws on an empty list.
        traverseForCalculation(treeNodes.get(0), aggregateNode, treeNodes, aggregateFunction, allowPartial);
        return aggregateNode;
    }

    /**
     * This method carries out calculation for each raw sample of all records provided. It returns the array of
     * AggregateRecord type, which describes the result of single calculation.
     * 
     * @param data to be calculated.
     * @param aggregateFunction to use.
     * @param recordParameters the parameters of records to be calculated.
     * @return array of AggregateRecord, which describes the result of each calculation.
     * 
     * @throws IllegalArgumentException if calculation cannot be carried out.
     * 
     */
    @Nonnull
    public static AggregateRecord[] resolveRecordFunction(@Nonnull List<VariableRecord[]> data,
                                                          @Nonnull AggregateFunction aggregateFunction,
                                                          @Nonnull RecordParameters recordParameters) {
        Objects.requireNonNull(data);
        Objects.requireNonNull(aggregateFunction);
        Objects.requireNonNull(recordParameters);

        // The first array sets the number of samples. Arrays are matched by index, so each other
        // array needs at least this many entries.
        int sampleCount = data.get(0).length;
        if (recordParameters.scale) {
            AggregateRecord[] result = new AggregateRecord[sampleCount];
            for (int i = 0; i < sampleCount; i++) {
                ArrayList<Variable> variables = new ArrayList<>();
                ArrayList<Variable> mdata = new ArrayList<>();
                // A timestamp of zero means it is not set yet. If a record really has timestamp 0,
                // the next record's timestamp becomes the reference instead.
                long timestamp = 0;
                String parameterName = null;
                for (VariableRecord[] variableRecords : data) {
                    VariableRecord variableRecord = variableRecords[i];

                    if (parameterName == null) {
                        parameterName = variableRecord.getParameter();
                    }

                    // Every sample at one index must lie within 1000 of the reference timestamp.
                    // For example, 5000 and 5800 pass, but 5000 and 6200 throw.
                    if (timestamp == 0) {
                        timestamp = variableRecord.getTimestamp();
                    } else if (Math.abs(variableRecord.getTimestamp() - timestamp) > 1000) {
                        throw new IllegalArgumentException("Unable to calculate <" + aggregateFunction
                                                            + ">, record sample timestamps don't match: "
                                                            + variableRecord.getTimestamp() + " : " + timestamp);
                    }

                    // Each record's count is wrapped as a parameter named "N", so the same
                    // function can aggregate counts as well as values. A count is added even for
                    // an invalid record, so mdata holds exactly one entry per array.
                    mdata.add(new Variable("N", variableRecord.getCount(), null, Variable.Type.PARAMETER));
                    if (variableRecord.isValid() && variableRecord.getValue() != null) {
                        variables.add(variableRecord.getValue().getUserObject());
                    }
                }

                // mdata is never empty here, so countResult is not null.
                Variable countResult = calculateFunction(mdata, aggregateFunction);
                SNTreeNode node = null;
                // The result is truncated to an int. With AVERAGE, counts of 3 and 4 give 3.5,
                // which becomes 3.
                int count = ((Number) countResult.getRawValue()).intValue();
                // This is null when no array has a valid value at this index. The record then gets
                // a null node and is marked invalid below.
                Variable value = calculateFunction(variables, aggregateFunction);
                if (value != null) {
                    node = new SNTreeNode(value);
                }
                AggregateRecord calculated = new AggregateRecord(parameterName, node, timestamp, count);
                calculated.setValid(node != null);
                // The sum is the number of valid values actually used, so it can be lower than the
                // number of arrays.
                calculated.setSum(variables.size());
                result[i] = calculated;
            }
            return result;
        } else {
            throw new IllegalArgumentException("Unable to calculate <" + aggregateFunction
                                                + ">, unable to process one of data samples");
        }
    }

    /**
     * This method carries out summary calculation. It returns the AggregateRecord type, which describes the result of
     * single calculation or null if the calculation cannot be carried out.
     * 
     * @param data to be calculated.
     * @param aggregateFunction to use.
     * @return AggregateRecord, which describes single result of calculated data.
     * 
     */
    @Nullable
    public static AggregateRecord resolveRFunction(@Nonnull VariableRecord[] data,
                                                   @Nonnull AggregateFunction aggregateFunction) {
        Objects.requireNonNull(data);
        Objects.requireNonNull(aggregateFunction);

        ArrayList<Variable> variables = new ArrayList<>();
        ArrayList<Variable> mlist = new ArrayList<>();
        // Unlike resolveRecordFunction, only valid records add a count here. The count list is
        // therefore empty exactly when the value list is empty.
        for (VariableRecord variableRecord : data) {
            if (variableRecord.isValid() && variableRecord.getValue() != null) {
                variables.add(variableRecord.getValue().getUserObject());
                mlist.add(new Variable("N", variableRecord.getCount(), null, Variable.Type.PARAMETER));
            }
        }

        // This is null when no record is valid, and then the method returns null.
        Variable calculated = calculateFunction(variables, aggregateFunction);
        if (calculated != null) {
            Variable countResult = calculateFunction(mlist, aggregateFunction);
            // The record's name comes from the first valid variable, and its timestamp is the
            // latest one among the valid values.
            AggregateRecord result = new AggregateRecord(calculated.getName(), new SNTreeNode(calculated),
                                                                        calculated.getTimestamp(),
                                                                        ((Number) countResult.getRawValue()).intValue());
            result.setSum(variables.size());
            return result;
        }

        return null;
    }

    private static void traverseForCalculation(@Nonnull SNTreeNode source, @Nonnull AggregateNode destination,
                                               @Nonnull List<SNTreeNode> data,
                                               @Nonnull AggregateFunction aggregateFunction, boolean allowPartial) {

        assert source != null;
        assert destination != null;
        assert data != null;
        assert aggregateFunction != null;

        // source is the current node of the reference tree, and destination is the matching node
        // of the result tree.
        Variable var = source.getUserObject();
        if (var.getType() == Variable.Type.PARAMETER) {
            String name = var.getName();
            // A parameter with a non-numeric value stops the whole calculation with an exception.
            if (var.isNumeric()) {
                ArrayList<Variable> vardata = new ArrayList<>();
                vardata.add(var);
                // The other trees start at index 1, and the equality check skips the reference
                // tree if it appears again in the list.
                for (SNTreeNode node : data.subList(1, data.size())) {
                    if (node.equals(source)) {
                        continue;
                    }

                    // The lookup is by name only. The first depth-first match in the other tree is
                    // used, wherever it sits in that tree.
                    Variable value = getValue(node, name);
                    if (value != null) {
                        vardata.add(value);
                    } else {
                        // If a tree lacks the parameter, the calculation fails, unless partial
                        // data is allowed. In that case the tree is just left out of this
                        // parameter's result.
                        if (!allowPartial) {
                            throw new IllegalArgumentException("Unable to process one of data samples for parameter "
                                                                + name);
                        }
                    }
                }

                Variable result = calculateFunction(vardata, aggregateFunction);
                if (result == null) {
                    throw new IllegalArgumentException("Unable to calculate <" + aggregateFunction
                                                       + "> for parameter " + name);
                }
                destination.setUserObject(result);
                // This records how many trees supplied a value, including the reference tree.
                destination.setSum(vardata.size());
            } else {
                throw new IllegalArgumentException("Unable to calculate <" + aggregateFunction + "> for parameter "
                                                    + name + ", invalid data format detected");
            }

        } else if (var.getType() == Variable.Type.STRUCTURE && source.getChildCount() > 0) {
            // Each child gets a matching empty AggregateNode, added before the recursion so the
            // result tree has the same order as the source. Nodes that are not parameters and
            // structures without children leave their destination without a user object.
            for (int i = 0; i < source.getChildCount(); i++) {
                SNTreeNode child = source.getChildAt(i);
                AggregateNode newChild = new AggregateNode(null);
                destination.add(newChild);
                traverseForCalculation(child, newChild, data, aggregateFunction, allowPartial);
            }
        }
    }

    @Nullable
    private static Variable calculateFunction(@Nonnull List<Variable> variables,
                                              @Nonnull AggregateFunction aggregateFunction) {

        assert variables != null;
        assert aggregateFunction != null;

        if (variables.isEmpty()) {
            return null;
        }

        // Name, unit, type, precision and accuracy are all taken from the first variable, never
        // merged from the others.
        Variable ref = variables.get(0);
        Variable result = new Variable(ref.getName(), null, ref.getUnit(), ref.getType());
        result.setPrecision(ref.getPrecision());
        result.setAccuracy(ref.getAccuracy());
        // This is the latest timestamp among the inputs. The list is not empty at this point, so
        // the fallback of 0 is not reached.
        long timestamp = getMaxTimestamp(variables);

        switch (aggregateFunction) {
            case SUM:
                calculateSumAndAverage(variables, result, timestamp, false);
                break;
            case AVERAGE:
                calculateSumAndAverage(variables, result, timestamp, true);
                break;
            case MIN:
                calculateMin(variables, result, timestamp);
                break;
            case MAX:
                calculateMax(variables, result, timestamp);
                break;
            case COUNT:
                // COUNT counts the entries and ignores their values. Applied to the "N" list, it
                // gives the number of records, not the total of their counts.
                result.setValue(variables.size(), timestamp);
                break;
            case MEDIAN:
                calculateMedian(variables, result, timestamp);
                break;
            default:
                // Every current constant has a case above, so this branch returns null only for a
                // constant that has none.
                result = null;
                break;
        }

        return result;
    }

    private static void calculateMax(@Nonnull List<Variable> variables, @Nonnull Variable result, long timestamp) {
        assert variables != null;
        assert result != null;

        // A strict comparison keeps the first of two equal maxima. The standard deviation reported
        // is the one of the chosen variable.
        Double res = null;
        double stddev = 0;
        for (Variable var : variables) {
            // Each raw value must be a Number, or the cast throws ClassCastException.
            double value = ((Number) var.getRawValue()).doubleValue();
            if ((res == null) || (value > res)) {
                res = value;
                stddev = var.getStandardDeviation();
            }
        }
        result.setStandardDeviation(stddev);
        result.setValue(res, timestamp);
    }

    private static void calculateMin(@Nonnull List<Variable> variables, @Nonnull Variable result, long timestamp) {
        assert variables != null;
        assert result != null;

        // As in calculateMax, a strict comparison keeps the first of two equal minima, along with
        // its standard deviation.
        Double res = null;
        double stddev = 0;
        for (Variable var : variables) {
            double value = ((Number) var.getRawValue()).doubleValue();
            if ((res == null) || (value < res)) {
                res = value;
                stddev = var.getStandardDeviation();
            }
        }
        result.setStandardDeviation(stddev);
        result.setValue(res, timestamp);
    }

    private static void calculateMedian(@Nonnull List<Variable> variables, @Nonnull Variable result, long timestamp) {
        assert variables != null;
        assert result != null;

        // The sort is done on a copy, so the caller's list keeps its order.
        List<Variable> sorted = new ArrayList<>(variables);
        // With 4 values, the picks are index 1 and index 2, which are averaged. With 5 values,
        // both picks are index 2, so the middle value is averaged with itself. Standard deviations
        // are averaged the same way.
        sorted.sort(Comparator.comparingDouble(var -> ((Number) var.getRawValue()).doubleValue()));
        // the middle value, or the average of the two middle values
        calculateSumAndAverage(Arrays.asList(sorted.get((sorted.size() - 1) / 2), sorted.get(sorted.size() / 2)), result, timestamp, true);
    }

    @Nullable
    private static Variable getValue(@Nonnull SNTreeNode node, @Nonnull String name) {

        assert node != null;
        assert name != null;

        // The search is depth-first and returns the first PARAMETER with the given name. Other
        // variable types are never searched.
        Variable var = node.getUserObject();
        switch (var.getType()) {
            case PARAMETER:
                if (var.getName().equals(name)) {
                    return var;
                }
                break;
            case STRUCTURE:
                for (SNTreeNode child : node.children()) {
                    Variable res = getValue(child, name);
                    if (res != null) {
                        return res;
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Standard deviations are added or averaged exactly like the values. For example, values 2 and
     * 4 with deviations 0.5 and 1.0 give a sum of 6 with 1.5, or an average of 3 with 0.75.
     * Callers pass a list that is not empty, so the division never divides by zero.
     */
    private static void calculateSumAndAverage(@Nonnull List<Variable> data, @Nonnull Variable result, long timestamp, boolean average) {
        assert data != null;
        assert result != null;

        double sum = 0;
        double stddev = 0;
        for (Variable var : data) {
            sum += ((Number)var.getRawValue()).doubleValue();
            stddev += var.getStandardDeviation();
        }
        if (average) {
            sum /= data.size();
            stddev /= data.size();
        }
        result.setValue(sum, timestamp);
        result.setStandardDeviation(stddev);
    }

    private static long getMaxTimestamp(@Nonnull List<Variable> data) {
        assert data != null;
        return data.stream().mapToLong(Variable::getTimestamp).max().orElse(0);
    }

    private AggregateCalculation() {
        // private constructor of static class
    }    
}
